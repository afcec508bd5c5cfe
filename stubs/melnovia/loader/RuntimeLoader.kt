/*
 * Stand-in for MelnoVia's module mounting (which fetches and layers module JARs, not rebuilt
 * here). The modules it has are named by the system property `melnovia.modules`, comma-separated;
 * it mounts those a JAR asks for, remembers them, and refuses an id it lacks.
 */
package melnovia.loader

import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Mounts MelnoVia modules for plugin JARs.
 */
object RuntimeLoader {

    private val mountedModules = ConcurrentHashMap.newKeySet<String>()

    /** Ids of the modules mounted so far. */
    @JvmStatic
    val mounted: Set<String>
        get() = mountedModules.toSet()

    /**
     * Mounts [modules] for [jar].
     *
     * @throws IllegalArgumentException naming the ids that are not available.
     */
    @JvmStatic
    fun ensureModules(jar: File, series: String?, modules: Set<String>) {
        val available = System.getProperty("melnovia.modules", "").split(',').map { it.trim() }
        val lacking = modules.filterNot { it in available }
        require(lacking.isEmpty()) {
            "Module(s) not available for ${jar.name} (series ${series ?: "any"}): ${lacking.joinToString(", ")}"
        }
        mountedModules += modules
    }
}
