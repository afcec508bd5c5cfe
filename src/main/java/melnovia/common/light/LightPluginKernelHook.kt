/*
 * Forwards the kernel host lifecycle to LightPluginRuntime. Native light plugins start with the
 * kernel, move to the new host on handoff, and stop with the kernel.
 */
package melnovia.common.light

import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.kernel.KernelHostHandler

/**
 * Native LightPlugin orchestration is a formal Kernel host transition.
 */
class LightPluginKernelHook : KernelHostHandler {

    override fun id() = LightPluginRuntime.HANDLER_ID

    override fun onKernelStart(hostContext: PluginContext) {
        LightPluginRuntime.startNative(hostContext)
    }

    /**
     * Only the new host is passed on; the old one is not used.
     */
    override fun onHostHandoff(oldHost: PluginContext, newHost: PluginContext) {
        LightPluginRuntime.handoffNative(newHost)
    }

    override fun onKernelStop(lastHost: PluginContext) {
        LightPluginRuntime.stopNative()
    }
}
