/*
 * Drives one plugin context through its life-cycle stages on behalf of the server platform.
 * Entering DISABLE stops the context and then closes it; scheduleActive defers ACTIVE until the
 * parent context gets there.
 */
package melnovia.common.runtime.platform

import melnovia.common.LifeCycle
import melnovia.common.runtime.PluginContext

/**
 * The platform's session for [context].
 */
class PlatformSession(val context: PluginContext) {

    /**
     * Enters [stage] and runs its tasks. [LifeCycle.DISABLE] also closes the context.
     */
    fun lifeCycle(stage: LifeCycle) {
        context.enterLifeCycle(stage)
        if (stage == LifeCycle.DISABLE) {
            context.close()
        }
    }

    /**
     * Brings the context to [LifeCycle.ACTIVE] when its parent enters that stage, unless the
     * context has closed by then.
     */
    fun scheduleActive() {
        context.parent?.registerLifeCycleTask(LifeCycle.ACTIVE, 0) {
            if (!context.isClosed) {
                lifeCycle(LifeCycle.ACTIVE)
            }
        }
    }

    /** Closes the context without going through [LifeCycle.DISABLE]. */
    fun close() {
        context.close()
    }
}
