/*
 * A typed key for values stored in a PluginContext. Keys compare by identity, so each constant
 * names its own slot.
 */
package melnovia.common.runtime

/**
 * Typed key of a value stored in a [PluginContext].
 *
 * @param name Name of the slot.
 */
class ContextKey<T> private constructor(val name: String) {

    companion object {

        /** Creates a new key named [name]. */
        @JvmStatic
        fun <T> of(name: String): ContextKey<T> = ContextKey(name)
    }
}
