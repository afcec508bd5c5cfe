/*
 * Stand-in for the Minecraft-style server platform that a host plugin runs on (a host program,
 * not rebuilt here). It reads a JAR's plugin.yml with SnakeYAML, knows the names of the native
 * plugins it was given, and opens PlatformSessions, storing itself in each context it opens.
 */
package standin

import java.io.File
import java.util.jar.JarFile
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.platform.PlatformPluginDescriptor
import melnovia.common.runtime.platform.PlatformProvider
import melnovia.common.runtime.platform.PlatformSession
import org.yaml.snakeyaml.Yaml

/**
 * The stand-in server.
 *
 * @param nativePlugins Names of the native plugins the server has loaded.
 */
class StandInServer(private val nativePlugins: Set<String>) : PlatformProvider {

    /** Reads `plugin.yml` (`name`, `version`, `main`, `depend`, `softdepend`, `description`). */
    override fun readPluginDescriptor(jar: File): PlatformPluginDescriptor? = JarFile(jar).use { file ->
        val entry = file.getJarEntry("plugin.yml") ?: return null
        val yaml = file.getInputStream(entry).use { Yaml().load<Map<String, Any?>>(it) } ?: return null
        PlatformPluginDescriptor(
            name = yaml["name"]?.toString(),
            version = yaml["version"]?.toString(),
            mainClass = yaml["main"]?.toString(),
            depends = (yaml["depend"] as? List<*>)?.map { it.toString() },
            softDepends = (yaml["softdepend"] as? List<*>)?.map { it.toString() },
            description = yaml["description"]?.toString(),
        )
    }

    override fun isNativePluginPresent(name: String): Boolean = name in nativePlugins

    override fun open(context: PluginContext): PlatformSession {
        context.put(PlatformProvider.CONTEXT_KEY, this)
        return PlatformSession(context)
    }
}
