/*
 * One plugin's runtime state: who it is, its class loader and folders, the values stored in it by
 * ContextKey, the tasks that run when it enters a life-cycle stage, and what closes with it. Open
 * contexts are indexed by their class loader, so MelnoVia.callerContext can find the context of a
 * calling class; close drops the context from that index.
 */
package melnovia.common.runtime

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import melnovia.common.LifeCycle

/**
 * Runtime state of one plugin.
 *
 * @param nativePlugin The platform's plugin object the context belongs to.
 * @param pluginId Plugin id.
 * @param classLoader Loader of the plugin's classes.
 */
class PluginContext(
    nativePlugin: Any,
    val pluginId: String,
    classLoader: ClassLoader,
) {

    private val values = ConcurrentHashMap<ContextKey<*>, Any>()
    private val tasks = mutableListOf<StageTask>()
    private val closeables = mutableListOf<AutoCloseable>()
    private val closing = AtomicBoolean(false)

    /** The platform's plugin object, or `null` once the context has closed. */
    @Volatile
    var nativePlugin: Any? = nativePlugin
        private set

    /** Loader of the plugin's classes, or `null` once the context has closed. */
    @Volatile
    var pluginClassLoader: ClassLoader? = classLoader
        private set

    /** Declared plugin version. */
    var pluginVersion: String? = null
        private set

    /** Folder of the plugin's own data. */
    var dataFolder: File? = null
        private set

    /** JAR the plugin's classes are read from. */
    var jarFile: File? = null
        private set

    /** Package prefix of the plugin's own classes. */
    var pluginPackage: String? = null
        private set

    /** Context this one runs under, such as a light plugin's host. */
    var parent: PluginContext? = null
        private set

    /** The stage the context entered last. */
    @Volatile
    var currentLifeCycle: LifeCycle = LifeCycle.NONE
        private set

    /** Whether the context has entered [LifeCycle.DISABLE]. */
    val isStopped: Boolean
        get() = currentLifeCycle == LifeCycle.DISABLE

    /** Whether [close] has finished. */
    @Volatile
    var isClosed: Boolean = false
        private set

    init {
        OPEN_CONTEXTS[classLoader] = this
    }

    /** Sets [pluginVersion] and returns this context. */
    fun pluginVersion(version: String) = apply { pluginVersion = version }

    /** Sets [dataFolder] and returns this context. */
    fun dataFolder(folder: File) = apply { dataFolder = folder }

    /** Sets [jarFile] and returns this context. */
    fun jarFile(jar: File) = apply { jarFile = jar }

    /** Sets [pluginPackage] and returns this context. */
    fun pluginPackage(packageName: String?) = apply { pluginPackage = packageName }

    /** Sets [parent] and returns this context. */
    fun parent(context: PluginContext) = apply { parent = context }

    /** Returns the value stored under [key], or `null`. */
    @Suppress("UNCHECKED_CAST")
    operator fun <T> get(key: ContextKey<T>): T? = values[key] as T?

    /** Stores [value] under [key], replacing any earlier value. */
    fun <T : Any> put(key: ContextKey<T>, value: T) {
        values[key] = value
    }

    /** Stores [value] under [key] unless a value is already there. */
    fun <T : Any> putIfAbsent(key: ContextKey<T>, value: T) {
        values.putIfAbsent(key, value)
    }

    /**
     * Runs [task] when the context enters [stage]; tasks of one stage run lower [priority] first.
     */
    fun registerLifeCycleTask(stage: LifeCycle, priority: Int, task: Runnable) {
        synchronized(tasks) { tasks += StageTask(stage, priority, task) }
    }

    /** Closes [closeable] when the context closes; the last one added is closed first. */
    fun addCloseable(closeable: AutoCloseable) {
        synchronized(closeables) { closeables += closeable }
    }

    /** Stops [closeable] from closing with the context. */
    fun removeCloseable(closeable: AutoCloseable) {
        synchronized(closeables) { closeables.remove(closeable) }
    }

    /**
     * Enters [stage] and runs the tasks registered for it. Called by the context's platform
     * session.
     */
    internal fun enterLifeCycle(stage: LifeCycle) {
        currentLifeCycle = stage
        val due = synchronized(tasks) { tasks.filter { it.stage == stage } }
        due.sortedBy { it.priority }.forEach { it.task.run() }
    }

    /**
     * Closes the registered closeables, last added first, then marks the context closed. Only the
     * first call does anything.
     */
    fun close() {
        if (!closing.compareAndSet(false, true)) {
            return
        }
        val toClose = synchronized(closeables) { closeables.asReversed().toList() }
        toClose.forEach { runCatching { it.close() } }
        pluginClassLoader?.let { OPEN_CONTEXTS.remove(it, this) }
        nativePlugin = null
        pluginClassLoader = null
        isClosed = true
    }

    private class StageTask(val stage: LifeCycle, val priority: Int, val task: Runnable)

    internal companion object {

        private val OPEN_CONTEXTS = ConcurrentHashMap<ClassLoader, PluginContext>()

        /** Returns the open context whose class loader is [loader], or `null`. */
        fun byClassLoader(loader: ClassLoader): PluginContext? = OPEN_CONTEXTS[loader]
    }
}
