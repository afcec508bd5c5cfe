/*
 * Keeps at most one light-plugin container bound to a host plugin context, and boots it once the
 * host reaches the ACTIVE life-cycle stage. startNative either creates the container and schedules
 * its boot, or, when the directory holds no jars, only records the host as pending. container()
 * and ensureMaterialized turn that pending host into a container on demand, but do not schedule a
 * boot. handoffNative moves the container, or the pending record, to a newer host, and stopNative
 * clears all state. One lock serializes every change to the container, the pending host and the
 * boot flag; volatile reads allow lock-free fast paths.
 */
package melnovia.common.light

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import melnovia.boot.Environment
import melnovia.common.LifeCycle
import melnovia.common.MelnoVia
import melnovia.common.platform.function.getDataFolder
import melnovia.common.runtime.PluginContext

/**
 * MelnoVia's built-in [LightPluginContainer], wired into the host plugin's life cycle.
 *
 * Exactly one container exists at a time. If the light plugins directory holds no jars when the host
 * starts, creating the container is deferred until it is first asked for.
 */
object LightPluginRuntime {

    /** Stable container id. */
    const val CONTAINER_ID = "MelnoVia"

    /** Stable handler id. */
    const val HANDLER_ID = "melnovia:light-plugins"

    /**
     * Guards nativeContainer and pendingHostContext and resets of initialBootDone, so these change
     * together; the volatile fields are still read outside it as cheap pre-checks.
     */
    private val lock = Any()
    /**
     * Once true, the boot action's compareAndSet fails, so loadAll runs at most once until
     * startNative or stopNative resets it; it is also set true when deferring, so a later handoff
     * schedules no boot.
     */
    private val initialBootDone = AtomicBoolean(false)

    @Volatile private var nativeContainer: LightPluginContainer? = null

    /**
     * A host context that [startNative] has seen but deliberately not materialized into a container,
     * because [directory] held no light plugin jars at that time.
     */
    @Volatile private var pendingHostContext: PluginContext? = null

    /** The active internal container, or `null` if there is none. */
    @JvmStatic
    fun container(): LightPluginContainer? {
        // Read once into a local so the closed check and the return refer to the same instance
        // even if another thread swaps the field.
        val current = nativeContainer
        if (current != null && !current.isClosed) {
            return current
        }
        // Surface a deferred container on demand rather than returning a misleading null.
        return materializePendingContainer()
    }

    /**
     * Materializes the container deferred by [startNative] — see [pendingHostContext] — if none exists yet.
     */
    internal fun ensureMaterialized() {
        // Unlocked pre-check only; materializePendingContainer repeats the decision under the
        // lock.
        if (nativeContainer == null && pendingHostContext != null) {
            materializePendingContainer()
        }
    }

    private fun materializePendingContainer(): LightPluginContainer? {
        // Lock-free fast exit for the common case where nothing is deferred.
        pendingHostContext ?: return null
        synchronized(lock) {
            val existing = nativeContainer
            // A closed container counts as absent, so a pending host can replace it.
            if (existing == null || existing.isClosed) {
                val pending = pendingHostContext ?: return null
                if (!pending.isClosed && !pending.isStopped) {
                    pendingHostContext = null
                    return createContainerLocked(pending)
                }
                // The pending host has closed or stopped; it is discarded rather than given a
                // container.
                pendingHostContext = null
                return null
            }
            return existing
        }
    }

    /**
     * Creates a container for [hostContext] and stores it as the active one. Does **not** touch
     * [pendingHostContext] — every caller decides that itself.
     */
    private fun createContainerLocked(hostContext: PluginContext): LightPluginContainer {
        val dir = directory()
        val container = LightPluginContainer(
            initialHostContext = hostContext,
            directory = dir,
            dataRoot = dataRoot(hostContext),
            stagingDir = File(dir, LightPluginContainer.RUNTIME_DIR_NAME),
            containerId = CONTAINER_ID,
            isKernelManaged = true,
            createDirIfMissing = false
        )
        nativeContainer = container
        return container
    }

    /** Whether [dir] contains at least one non-hidden `.jar` file. */
    private fun hasAnyLightPluginJar(dir: File): Boolean {
        if (!dir.isDirectory) {
            return false
        }
        // listFiles returns null when the directory cannot be read, which is treated as no jars.
        // Example: "Core.JAR" counts, while ".x.jar" and subdirectories do not.
        val files = dir.listFiles { f: File ->
            f.isFile && !f.name.startsWith(".") && f.name.endsWith(".jar", ignoreCase = true)
        }
        return files != null && files.isNotEmpty()
    }

    /** The light plugins directory as reported by [Environment]. */
    @JvmStatic
    fun directory(): File {
        return File(Environment.fileLightPlugins())
    }

    /** The shared `plugins/` root — the parent of the host's own data folder. */
    @JvmStatic
    fun dataRoot(hostContext: PluginContext): File {
        // runCatching turns a failing lookup into null. Example: a data folder of plugins/Host
        // yields plugins; with no folder or no parent, the relative path "plugins" is used.
        val hostData = hostContext.dataFolder ?: runCatching { getDataFolder(hostContext) }.getOrNull()
        return hostData?.parentFile ?: File("plugins")
    }

    internal fun startNative(hostContext: PluginContext) {
        val dir = directory()
        // The directory scan runs before taking the lock, so file-system I/O never holds it.
        if (!hasAnyLightPluginJar(dir)) {
            synchronized(lock) {
                val existing = nativeContainer
                // If a live container already exists, deferring is skipped and its state is left
                // as it is.
                if (existing == null || existing.isClosed) {
                    // No jars to boot: mark the initial boot as done and defer creating the container
                    // until it is first asked for.
                    initialBootDone.set(true)
                    pendingHostContext = hostContext
                }
            }
            return
        }
        val container = synchronized(lock) {
            val existing = nativeContainer
            if (existing != null && !existing.isClosed) {
                // Non-local return out of startNative: a live container is kept, and no second
                // boot is scheduled.
                return
            }
            // Any previous deferred host is superseded by this one.
            pendingHostContext = null
            // Cleared so the boot action's compareAndSet can succeed for the new container.
            initialBootDone.set(false)
            createContainerLocked(hostContext)
        }
        // Scheduled outside the lock because the boot may run loadAll immediately.
        scheduleInitialBoot(container, hostContext)
    }

    /** Rebinds the container to [newHost], or only tracks [newHost] while the container is still deferred. */
    internal fun handoffNative(newHost: PluginContext) {
        val container = synchronized(lock) {
            val current = nativeContainer
            // startNative() deferred creating the container — keep tracking the freshest host.
            if (current == null && pendingHostContext != null) {
                pendingHostContext = newHost
                return
            }
            current
        } ?: return
        if (container.isClosed) return
        val results = container.rebindHost(newHost)
        if (results.isNotEmpty()) {
            logLoadSummary("Rebound", newHost.pluginId, results)
        }
        // If the first host never reached ACTIVE, its queued task now sees a different hostContext
        // and exits, so this task replaces it.
        if (!initialBootDone.get()) {
            // The initial boot has not happened yet; boot with the new host instead.
            scheduleInitialBoot(container, newHost)
        }
    }

    /** Stops the live container and clears it, so a later [startNative] may re-create it. */
    internal fun stopNative() {
        val current: LightPluginContainer?
        synchronized(lock) {
            // Dropping the pending host too prevents a later container() call from recreating a
            // container after the stop.
            pendingHostContext = null
            current = nativeContainer
            nativeContainer = null
            initialBootDone.set(false)
        }
        // Closed after the lock is released, so close work cannot block other callers.
        current?.close()
    }

    private fun scheduleInitialBoot(container: LightPluginContainer, hostContext: PluginContext) {
        val bootAction = Runnable {
            // Exits for stale tasks: the container or host has closed, or a handoff has bound the
            // container to another host.
            if (container.isClosed || hostContext.isClosed || container.hostContext !== hostContext) return@Runnable
            if (!initialBootDone.compareAndSet(false, true)) return@Runnable
            if (!container.directory.isDirectory) return@Runnable
            val results = container.loadAll()
            if (results.isNotEmpty()) logLoadSummary("Loaded", hostContext.pluginId, results)
        }
        // Run now if the host is already active, otherwise once it becomes active.
        if (hostContext.currentLifeCycle.ordinal >= LifeCycle.ACTIVE.ordinal) {
            bootAction.run()
        } else {
            hostContext.registerLifeCycleTask(LifeCycle.ACTIVE, 0, bootAction)
        }
    }

    private fun logLoadSummary(verb: String, hostPluginId: String, results: List<LightPluginResult>) {
        // Example: 5 results with 1 failure prints "Loaded 4/5 light plugin(s) via host 'X' (1
        // failed)." and then one warning for that failure.
        val ok = results.count { it.success }
        val fail = results.size - ok
        val suffix = if (fail > 0) " ($fail failed)" else ""
        MelnoVia.println("$verb $ok/${results.size} light plugin(s) via host '$hostPluginId'$suffix.")
        for (res in results) {
            if (!res.success) {
                MelnoVia.warning("LightPlugin '${res.id}' failed: ${res.message}")
            }
        }
    }
}
