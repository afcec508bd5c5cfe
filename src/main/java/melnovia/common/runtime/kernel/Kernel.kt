/*
 * The kernel: the part of MelnoVia that lives in one host plugin at a time. It finds its
 * KernelHostHandlers through java.util.ServiceLoader (META-INF/services) and forwards each start,
 * handoff and stop to every one of them.
 */
package melnovia.common.runtime.kernel

import java.util.ServiceLoader
import melnovia.common.runtime.PluginContext

/**
 * Carries MelnoVia's host-bound parts from host to host.
 */
object Kernel {

    private val handlers: List<KernelHostHandler> by lazy {
        ServiceLoader.load(KernelHostHandler::class.java, KernelHostHandler::class.java.classLoader).toList()
    }

    @Volatile
    private var host: PluginContext? = null

    /** Starts the kernel in [hostContext]. */
    @JvmStatic
    fun start(hostContext: PluginContext) {
        host = hostContext
        handlers.forEach { it.onKernelStart(hostContext) }
    }

    /**
     * Moves the kernel to [newHost].
     *
     * @throws IllegalStateException when the kernel has not started.
     */
    @JvmStatic
    fun handoff(newHost: PluginContext) {
        val oldHost = checkNotNull(host) { "Kernel is not started." }
        host = newHost
        handlers.forEach { it.onHostHandoff(oldHost, newHost) }
    }

    /** Stops the kernel; does nothing when it has not started. */
    @JvmStatic
    fun stop() {
        val lastHost = host ?: return
        host = null
        handlers.forEach { it.onKernelStop(lastHost) }
    }
}
