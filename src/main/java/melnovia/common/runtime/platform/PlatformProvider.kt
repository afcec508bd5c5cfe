/*
 * What the server platform a host runs on offers the light-plugin loader: its own descriptor of a
 * plugin JAR, whether a native plugin is loaded, and sessions that drive contexts through their
 * stages. A context keeps its provider under CONTEXT_KEY.
 */
package melnovia.common.runtime.platform

import java.io.File
import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext

/**
 * The server platform, as the light-plugin loader sees it.
 */
interface PlatformProvider {

    /** Returns the platform's own descriptor of [jar], or `null` where it has none. */
    fun readPluginDescriptor(jar: File): PlatformPluginDescriptor?

    /** Whether a native (non-light) plugin named [name] is loaded. */
    fun isNativePluginPresent(name: String): Boolean

    /** Opens the platform's session for [context]. */
    fun open(context: PluginContext): PlatformSession

    companion object {

        /** Key under which a context keeps its provider. */
        val CONTEXT_KEY = ContextKey.of<PlatformProvider>("PlatformProvider")

        /** Returns the provider stored in [context], or `null`. */
        fun resolveFor(context: PluginContext): PlatformProvider? = context[CONTEXT_KEY]
    }
}

/**
 * A plugin JAR as the platform describes it; `null` means "not declared".
 */
data class PlatformPluginDescriptor(
    val name: String?,
    val version: String?,
    val mainClass: String?,
    val depends: List<String>?,
    val softDepends: List<String>?,
    val description: String?,
)
