/*
 * The start: does the server's part for one host plugin. It makes the stand-in server with the
 * native plugin names given as arguments, brings the host context `Host` up to ENABLE, records the
 * core's class loader as a runtime layer holding the light-plugin modules, starts the Kernel and
 * takes the host to ACTIVE, which boots the folder that `melnovia.light-plugins` names. It then
 * prints each loaded light plugin, stops the kernel and disables the host.
 */
package example

import java.io.File
import melnovia.boot.ClassLoaderRegistry
import melnovia.common.LifeCycle
import melnovia.common.light.LightPluginRuntime
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.kernel.Kernel
import melnovia.loader.RuntimeLayers
import standin.StandInServer

/**
 * Boots the light plugins folder under a host plugin on the stand-in server.
 */
object HostExample {

    /**
     * @param args Names of the native plugins the server has.
     */
    @JvmStatic
    fun main(args: Array<String>) {
        val server = StandInServer(args.toSet())
        val loader = HostExample::class.java.classLoader
        val host = PluginContext(Any(), "Host", loader).dataFolder(File("plugins", "Host"))
        val session = server.open(host)
        listOf(LifeCycle.CONST, LifeCycle.INIT, LifeCycle.LOAD, LifeCycle.ENABLE).forEach(session::lifeCycle)

        RuntimeLayers.register("core", loader)
        ClassLoaderRegistry.register("core", "melnovia:light-plugin-modules", loader)

        Kernel.start(host)
        session.lifeCycle(LifeCycle.ACTIVE)
        LightPluginRuntime.container()?.list().orEmpty().forEach { println(it) }

        Kernel.stop()
        session.lifeCycle(LifeCycle.DISABLE)
    }
}
