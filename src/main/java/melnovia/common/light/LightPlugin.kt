/*
 * Represents one loaded plugin: its descriptor, jar paths, data folder, class loader and session.
 * `id`, `version` and `context` are read through to the descriptor and session rather than stored.
 */
package melnovia.common.light

import java.io.File
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.platform.PlatformSession

class LightPlugin(
    val descriptor: LightPluginDescriptor,
    val sourceJar: File,
    val stagedJar: File,
    val dataFolder: File,
    val classLoader: LightPluginClassLoader,
    val session: PlatformSession,
    val loadedAt: Long = System.currentTimeMillis(),
) {

    val id: String
        get() = descriptor.id

    val version: String
        get() = descriptor.version

    val context: PluginContext
        get() = session.context

    /**
     * Recomputed on every read, so it turns false once the context reports closed or stopped.
     */
    val isActive: Boolean
        get() = !context.isClosed && !context.isStopped

    override fun toString(): String {
        return "LightPlugin(id=$id, version=$version, active=$isActive)"
    }
}
