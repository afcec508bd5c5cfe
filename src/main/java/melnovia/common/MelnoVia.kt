/*
 * MelnoVia's entry points for plugin code: the context of the calling class, and the console lines
 * that the light-plugin runtime prints.
 */
package melnovia.common

import melnovia.common.runtime.PluginContext

/**
 * Framework facade.
 */
object MelnoVia {

    private val CALLER_WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)

    /**
     * Returns the open context whose class loader loaded the calling class. Inline, so the
     * calling class is the one this call is written in.
     *
     * @throws IllegalStateException where that class belongs to no open context.
     */
    @Suppress("NOTHING_TO_INLINE")
    inline fun callerContext(): PluginContext = contextOfCaller()

    /**
     * Resolves the context of the class that called this function.
     */
    @PublishedApi
    internal fun contextOfCaller(): PluginContext {
        val caller = CALLER_WALKER.callerClass
        return caller.classLoader?.let { PluginContext.byClassLoader(it) }
            ?: throw IllegalStateException("No open plugin context owns ${caller.name}.")
    }

    /** Prints [message] to the console. */
    fun println(message: String) {
        kotlin.io.println(message)
    }

    /** Prints [message] to the console as a warning. */
    fun warning(message: String) {
        System.err.println("WARNING: $message")
    }
}
