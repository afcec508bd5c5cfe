/*
 * Resolves dependency relations among light plugins. It finds which loaded plugins depend on a
 * given plugin, which plugins must go along with a given plugin, and what order pending plugin
 * files should load in. Map keys passed in are expected to be in normalizeKey form.
 * topologicalOrder reports rejected plugins by appending to the caller's error list rather than
 * throwing.
 */
package melnovia.common.light

import java.io.File
import java.util.ArrayDeque

/**
 * LightPlugin 依赖解析
 * 由一个 object 充当门面。
 */
object LightPluginGraph {

    /**
     * Trims and lower-cases an id, so " Foo " and "foo" give the same key.
     */
    fun normalizeKey(id: String) = id.trim().lowercase()

    /**
     * Only hard depends count. targetKey must already be normalized, and an unknown target gives
     * an empty list.
     */
    fun hardDependents(targetKey: String, loaded: Map<String, LightPlugin>): List<String> {
        val target = loaded[targetKey] ?: return emptyList()
        return loaded.values
            .filter { plugin -> plugin !== target && plugin.descriptor.depends.any { normalizeKey(it) == targetKey } }
            .map { it.id }
    }

    /**
     * Walks breadth-first over reverse edges from both depends and softDepends. The result
     * includes the root itself and follows the map's iteration order, not dependency order.
     */
    fun dependentChain(rootKey: String, loaded: Map<String, LightPlugin>): List<LightPlugin> {
        if (!loaded.containsKey(rootKey)) {
            return emptyList()
        }
        val dependentsByKey = mutableMapOf<String, MutableList<String>>()
        loaded.forEach { (key, plugin) ->
            (plugin.descriptor.depends + plugin.descriptor.softDepends).forEach {
                dependentsByKey.getOrPut(normalizeKey(it)) { mutableListOf() } += key
            }
        }
        // Seeding visited with the root keeps a cycle from queuing it again.
        val visited = mutableSetOf(rootKey)
        val queue = ArrayDeque(listOf(rootKey))
        while (queue.isNotEmpty()) {
            val current = queue.removeFirst()
            for (dependent in dependentsByKey[current].orEmpty()) {
                if (visited.add(dependent)) {
                    queue += dependent
                }
            }
        }
        return loaded.filterKeys { it in visited }.values.toList()
    }

    fun topologicalOrder(
        pending: Map<String, Pair<File, LightPluginDescriptor>>,
        alreadyLoaded: Set<String>,
        isNativePresent: (String) -> Boolean,
        errors: MutableList<LightPluginResult>
    ): List<Pair<File, LightPluginDescriptor>> {
        // In the first pass, a plugin is kept only if each hard dependency is pending, already
        // loaded or present natively.
        val valid = mutableSetOf<String>()
        pending.forEach { (key, candidate) ->
            val (_, descriptor) = candidate
            val missing = descriptor.depends.filter { dependency ->
                val dependencyKey = normalizeKey(dependency)
                dependencyKey !in pending && dependencyKey !in alreadyLoaded && !isNativePresent(dependency)
            }
            if (missing.isEmpty()) {
                valid += key
            } else {
                errors += LightPluginResult(false, descriptor.id, "LightPlugin '${descriptor.id}' is missing required plugin(s): ${missing.joinToString()}")
            }
        }

        // Uses Kahn's algorithm: each hard edge into a plugin adds one to its in-degree. A repeated
        // dependency counts twice and is also released twice, so the totals still reach zero. Soft
        // edges are counted apart in softDegree: they order plugins but never block one.
        val dependentsByKey = mutableMapOf<String, MutableList<String>>()
        val inDegree = mutableMapOf<String, Int>()
        val softDependentsByKey = mutableMapOf<String, MutableList<String>>()
        val softDegree = mutableMapOf<String, Int>()
        for (key in valid) {
            val descriptor = pending.getValue(key).second
            var degree = 0
            for (dependency in descriptor.depends) {
                val dependencyKey = normalizeKey(dependency)
                when (dependencyKey) {
                    in valid -> {
                        dependentsByKey.getOrPut(dependencyKey) { mutableListOf() } += key
                        degree++
                    }
                    // Consider a hard dependency that is pending but was rejected, and is neither
                    // loaded nor native. It adds a degree that nothing removes, so the dependent
                    // is reported as unsatisfied below.
                    !in alreadyLoaded -> if (!isNativePresent(dependency)) degree++
                }
            }
            var softCount = 0
            for (optional in descriptor.softDepends) {
                val optionalKey = normalizeKey(optional)
                if (optionalKey in valid) {
                    softDependentsByKey.getOrPut(optionalKey) { mutableListOf() } += key
                    softCount++
                }
            }
            inDegree[key] = degree
            softDegree[key] = softCount
        }

        // Example: A depends on B and B on C. The degrees are C=0, B=1 and A=1, which gives the
        // order C, B, A.
        val queue = ArrayDeque(inDegree.keys.filter { inDegree[it] == 0 && softDegree[it] == 0 })
        val ordered = mutableListOf<Pair<File, LightPluginDescriptor>>()
        while (true) {
            // When only soft edges hold the rest back (soft cycles, or a soft dependency that is
            // itself blocked), the first plugin whose hard dependencies are met goes next.
            val key = queue.pollFirst()
                ?: inDegree.keys.firstOrNull { inDegree[it] == 0 && softDegree.getValue(it) > 0 }
                ?: break
            softDegree[key] = 0
            ordered += pending.getValue(key)
            dependentsByKey[key].orEmpty().forEach { dependent ->
                val remaining = inDegree.getValue(dependent) - 1
                inDegree[dependent] = remaining
                if (remaining == 0 && softDegree[dependent] == 0) queue += dependent
            }
            softDependentsByKey[key].orEmpty().forEach { dependent ->
                val remaining = softDegree.getValue(dependent) - 1
                softDegree[dependent] = remaining
                if (remaining == 0 && inDegree[dependent] == 0) queue += dependent
            }
        }

        // A nonzero degree left over means a cycle (a self-dependency included) or a blocked
        // dependency.
        inDegree.forEach { (key, degree) ->
            if (degree != 0) {
                val descriptor = pending.getValue(key).second
                errors += LightPluginResult(false, descriptor.id, "LightPlugin '${descriptor.id}' has cyclic or unsatisfied dependencies: ${descriptor.depends.joinToString()}")
            }
        }
        return ordered
    }
}
