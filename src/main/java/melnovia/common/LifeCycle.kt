/*
 * The stages a plugin context goes through, in order. Callers compare stages by their order, so a
 * context at ACTIVE counts as having passed ENABLE.
 */
package melnovia.common

/**
 * Life-cycle stage of a [melnovia.common.runtime.PluginContext]; [NONE] is a new context.
 */
enum class LifeCycle {
    NONE,
    CONST,
    INIT,
    LOAD,
    ENABLE,
    ACTIVE,
    DISABLE,
}
