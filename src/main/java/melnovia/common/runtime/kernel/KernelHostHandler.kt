/*
 * A part of MelnoVia that follows the kernel's host: it starts with the kernel, moves when the
 * kernel is handed to another host, and stops with it. Kernel finds handlers with ServiceLoader.
 */
package melnovia.common.runtime.kernel

import melnovia.common.runtime.PluginContext

/**
 * Follows the kernel's host through start, handoff and stop.
 */
interface KernelHostHandler {

    /** Stable handler id. */
    fun id(): String

    /** The kernel has started with [hostContext]. */
    fun onKernelStart(hostContext: PluginContext)

    /** The kernel has moved from [oldHost] to [newHost]. */
    fun onHostHandoff(oldHost: PluginContext, newHost: PluginContext)

    /** The kernel has stopped; [lastHost] was its host. */
    fun onKernelStop(lastHost: PluginContext)
}
