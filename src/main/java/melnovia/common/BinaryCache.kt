/*
 * Records where a context's classes came from: the path of the source JAR it was loaded from.
 */
package melnovia.common

import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext

/**
 * Binary sources of plugin contexts.
 */
object BinaryCache {

    private val SOURCE_PATH = ContextKey.of<String>("BinaryCache.sourcePath")

    /** Records [path] as the JAR that [context] was loaded from. */
    fun bindSourcePath(context: PluginContext, path: String) {
        context.put(SOURCE_PATH, path)
    }
}
