/*
 * Test helpers: writes light-plugin JARs into a folder and brings host contexts up on the
 * stand-in server.
 */
package melnovia.common.light

import java.io.File
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import melnovia.common.LifeCycle
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.platform.PlatformSession
import standin.StandInServer

/**
 * Writes [file] as a JAR with a `plugin.yml` of [yml] and a manifest.properties of [manifest],
 * where given, and the [extra] entries.
 */
fun pluginJar(
    file: File,
    yml: String? = null,
    manifest: String? = null,
    extra: Map<String, ByteArray> = emptyMap(),
): File {
    val entries = extra.toMutableMap()
    yml?.let { entries["plugin.yml"] = it.toByteArray() }
    manifest?.let { entries["META-INF/melnovia/manifest.properties"] = it.toByteArray() }
    JarOutputStream(file.outputStream()).use { jar ->
        entries.forEach { (name, bytes) ->
            jar.putNextEntry(JarEntry(name))
            jar.write(bytes)
        }
    }
    return file
}

/**
 * Opens a host context [id] on a stand-in server with [natives] and takes it through each stage
 * up to [stage].
 */
fun hostSession(id: String, stage: LifeCycle, natives: Set<String> = emptySet()): PlatformSession {
    val context = PluginContext(Any(), id, PluginContext::class.java.classLoader)
    val session = StandInServer(natives).open(context)
    LifeCycle.values().filter { it > LifeCycle.NONE && it <= stage }.forEach(session::lifeCycle)
    return session
}
