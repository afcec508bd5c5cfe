/*
 * Loads a plugin's classes from its staged jar. The standard `loadClass` asks the parent first,
 * then calls `findClass`, which searches this jar and then other plugins' loaders. Resource
 * lookups check this jar before the parent.
 */
package melnovia.common.light

import java.io.File
import java.net.URL
import java.net.URLClassLoader
import java.util.Collections
import java.util.IdentityHashMap
import java.util.LinkedHashMap
import java.util.Enumeration

class LightPluginClassLoader(
    val pluginId: String,
    stagedJar: File,
    parent: ClassLoader,
    private val dependencyLoaders: List<LightPluginClassLoader> = emptyList(),
) : URLClassLoader(arrayOf(stagedJar.toURI().toURL()), parent) {

    companion object {
        /**
         * Marks the loader parallel capable, so class-loading locks are per class name rather than
         * the whole loader.
         */
        init {
            registerAsParallelCapable()
        }
    }

    /**
     * If this jar lacks the class, the dependencies are searched depth-first. If none has it, the
     * original exception is rethrown.
     */
    override fun findClass(name: String): Class<*> {
        return try {
            super.findClass(name)
        } catch (notInSelf: ClassNotFoundException) {
            if (dependencyLoaders.isNotEmpty()) {
                // The set compares loaders by identity and starts with this loader, so a cycle
                // leading back here stops.
                val visited = Collections.newSetFromMap(IdentityHashMap<LightPluginClassLoader, Boolean>()).also {
                    it += this
                }
                for (dep in dependencyLoaders) {
                    dep.findInDependencyGraph(name, visited)?.let { return it }
                }
            }
            throw notInSelf
        }
    }

    // Walks the dependency graph depth-first; the visited set guards against cycles.
    private fun findInDependencyGraph(name: String, visited: MutableSet<LightPluginClassLoader>): Class<*>? {
        if (!visited.add(this)) return null
        // Takes the dependency's per-name lock and checks `findLoadedClass` first, so that loader
        // never defines the same class twice. It calls `super.findClass`, so the lookup stays
        // within the shared visited set.
        synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name)?.let { return it }
            try {
                return super.findClass(name)
            } catch (e: ClassNotFoundException) {
            }
        }
        for (dep in dependencyLoaders) {
            dep.findInDependencyGraph(name, visited)?.let { return it }
        }
        return null
    }

    override fun getResource(name: String): URL? {
        // Checks this jar before the parent, which reverses the default parent-first order.
        return findResource(name) ?: parent?.getResource(name)
    }

    override fun getResources(name: String): Enumeration<URL> {
        // Keyed by external form, so a URL found in both places is listed once, with this jar's
        // entries first.
        val urls = LinkedHashMap<String, URL>()
        val local = findResources(name)
        while (local.hasMoreElements()) {
            val url = local.nextElement()
            urls.putIfAbsent(url.toExternalForm(), url)
        }
        parent?.getResources(name)?.let {
            while (it.hasMoreElements()) {
                val url = it.nextElement()
                urls.putIfAbsent(url.toExternalForm(), url)
            }
        }
        return Collections.enumeration(urls.values)
    }

    override fun toString(): String {
        return "LightPluginClassLoader(id=$pluginId)"
    }
}
