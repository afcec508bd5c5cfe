/*
 * Manages one directory of light-plugin JARs on behalf of a host plugin context. It finds the
 * JARs, reads their descriptors, orders them by dependency through LightPluginGraph, mounts them
 * with LightPluginLoader and records each mounted plugin in an ordered map. Every public operation
 * that reads or changes that map holds the container lock; the private *Locked helpers assume the
 * caller already holds it. A static registry maps normalized container ids to open containers:
 * construction adds the container and close removes it. rebindHost moves the mounted set to a new
 * host by unloading every plugin and mounting the same JARs again.
 */
package melnovia.common.light

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import melnovia.common.MelnoVia
import melnovia.common.platform.PlatformFactory
import melnovia.common.platform.function.getDataFolder
import melnovia.common.runtime.ContextKey
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.platform.PlatformProvider

/**
 * Bridge between LightPlugins and their host primary plugin.
 *
 * A container owns exactly one directory and one mutable host. Operations that
 * read or change the loaded set run under the container-local lock. Light
 * plugin dependencies must stay within the same container; native plugin
 * dependencies are checked against the container host's runtime.
 */
@Suppress("ktlint:standard:chain-method-continuation")
class LightPluginContainer(
    initialHostContext: PluginContext,
    val directory: File,
    val dataRoot: File,
    val stagingDir: File,
    val containerId: String,
    val isKernelManaged: Boolean,
    createDirIfMissing: Boolean,
) : AutoCloseable {

    /**
     * Takes containerId from the host's plugin id, is never kernel-managed and always creates the
     * directory. The default staging folder sits inside the scanned directory, but discoverJars
     * never lists it because it is a hidden directory.
     */
    @JvmOverloads
    constructor(
        hostContext: PluginContext,
        directory: File,
        dataRoot: File = directory,
        stagingDir: File = File(directory, RUNTIME_DIR_NAME),
    ) : this(
        initialHostContext = hostContext,
        directory = directory,
        dataRoot = dataRoot,
        stagingDir = stagingDir,
        containerId = hostContext.pluginId,
        isKernelManaged = false,
        createDirIfMissing = true,
    )

    /**
     * The lock must be reentrant because reloadAll calls loadAll and loadAll calls discoverJars
     * while the lock is already held; a non-reentrant lock would block the thread on itself.
     */
    private val lock = ReentrantLock()
    /**
     * Kept outside the lock so close() can flip it exactly once without waiting for a running load
     * or reload.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Keys are normalized ids, and insertion order is mount order. list() returns plugins in that
     * order, and unloadAllLocked walks it backwards so plugins mounted later go before the ones
     * mounted earlier.
     */
    private val loaded = LinkedHashMap<String, LightPlugin>()
    /**
     * Declared above the init block, so it already exists when init calls cleanupStaleStaging;
     * moving it below init would break construction.
     */
    private val loader = LightPluginLoader(dataRoot, stagingDir)

    /**
     * Volatile because hostId, isInactive and activeContainers read it without the lock while
     * rebindHost writes it under the lock.
     */
    @Volatile
    var hostContext: PluginContext = initialHostContext
        private set

    /**
     * Follows the current host, so after rebindHost it can differ from containerId.
     */
    val hostId: String
        get() = hostContext.pluginId

    val isClosed: Boolean
        get() = closed.get()

    /**
     * Order matters: the directory is created, stale staging files are removed before any load can
     * stage new ones, non-kernel containers are tied to the host's lifetime, and only then does
     * the container become visible in the registry.
     */
    init {
        if (createDirIfMissing) {
            directory.mkdirs()
        }
        loader.cleanupStaleStaging()
        if (!isKernelManaged) {
            initialHostContext.addCloseable(this)
        }
        // Overwrites any registry entry with the same normalized id. The earlier container stays
        // open but can no longer be reached through find.
        registerContainer(this)
    }

    /**
     * Returns the loaded light plugin with the given id, or `null`.
     *
     * @param id LightPlugin id.
     */
    operator fun get(id: String): LightPlugin? = lock.withLock { loaded[LightPluginGraph.normalizeKey(id)] }

    /**
     * Returns a snapshot of the loaded light plugins in load order.
     */
    fun list(): List<LightPlugin> = lock.withLock { loaded.values.toList() }

    /**
     * Discovers top-level JAR files in this container.
     *
     * Subdirectories and hidden files are skipped. The list is sorted by
     * lowercase file name.
     *
     * @return Top-level JAR files in deterministic order.
     */
    fun discoverJars(): List<File> {
        // listFiles returns null when the directory is missing or unreadable; that case becomes an
        // empty list. The filter also excludes directories such as the staging folder.
        val children = directory.listFiles { file ->
            file.isFile && !file.name.startsWith(".") && file.isJar
        } ?: return emptyList()
        // Example: "b.jar" and "A.jar" sort as A.jar, then b.jar. loadAll keeps this order, so it
        // decides which JAR wins when two JARs declare the same id.
        return children.sortedBy { it.name.lowercase() }
    }

    /**
     * Loads one light plugin and returns a non-throwing result.
     *
     * A successful result carries the mounted plugin after native and light
     * dependencies have both been validated. Operations after close return a
     * failure result instead of touching closed runtime state.
     *
     * @param jarFile JAR selected explicitly by the caller.
     * @return Success, or failure containing diagnostics and the source cause.
     */
    fun load(jarFile: File): LightPluginResult = lock.withLock {
        // Inactive also covers a closed host context, not only a closed container.
        if (isInactive()) {
            return@withLock closedResult(jarFile.nameWithoutExtension)
        }
        // Tries the path as given, then the same file name inside the directory, then that name
        // plus ".jar". For File("eco") the candidates are eco, directory/eco and
        // directory/eco.jar.
        val jar = resolveJar(jarFile) ?: return@withLock LightPluginResult(
            success = false,
            id = jarFile.nameWithoutExtension,
            message = "LightPlugin JAR not found: ${jarFile.path}",
        )
        // The provider can be null; isNativePresent then answers false, so every native dependency
        // counts as missing.
        val provider = PlatformProvider.resolveFor(hostContext)
        // A descriptor error is turned into a failure result whose id is the JAR name without its
        // extension.
        val descriptor = runCatching { LightPluginDescriptor.read(jar, provider) }
            .getOrElse { return@withLock descriptorFailure(jar, it) }
        // Ids that normalize to the same key count as the same plugin.
        if (loaded.containsKey(LightPluginGraph.normalizeKey(descriptor.id))) {
            return@withLock LightPluginResult(false, descriptor.id, "LightPlugin '${descriptor.id}' is already loaded.")
        }
        mountLocked(jar, descriptor, provider)
    }

    /**
     * Loads every top-level JAR in dependency order.
     *
     * Descriptor failures and duplicate ids are reported independently.
     * Plugins that are already loaded are skipped.
     *
     * @return One result for each processed or rejected candidate.
     */
    fun loadAll(): List<LightPluginResult> = lock.withLock {
        // Unlike load, an inactive container gives an empty list here instead of a failure result.
        if (isInactive()) {
            return@withLock emptyList()
        }
        val provider = PlatformProvider.resolveFor(hostContext)
        val results = mutableListOf<LightPluginResult>()
        val descriptors = linkedMapOf<String, Pair<File, LightPluginDescriptor>>()

        // Ids that are already loaded are skipped without adding any result. A later JAR that
        // repeats an id seen in this scan is reported as a duplicate, and the first one stays.
        for (jar in discoverJars()) {
            val descriptor = try {
                LightPluginDescriptor.read(jar, provider)
            } catch (ex: Throwable) {
                // Catches Throwable, so a linkage error raised while reading one JAR does not stop
                // the scan of the rest.
                results += descriptorFailure(jar, ex)
                continue
            }
            val key = LightPluginGraph.normalizeKey(descriptor.id)
            if (loaded.containsKey(key)) {
                continue
            }
            if (descriptors.containsKey(key)) {
                results += LightPluginResult(
                    success = false,
                    id = descriptor.id,
                    message = "Duplicate light plugin id '${descriptor.id}' found in ${jar.name}.",
                )
                continue
            }
            descriptors[key] = jar to descriptor
        }

        // Receives the same results list, so whatever the graph adds there comes before the mount
        // results. Only the pairs it returns are mounted.
        val ordered = LightPluginGraph.topologicalOrder(
            pending = descriptors,
            alreadyLoaded = loaded.keys,
            isNativePresent = { isNativePresent(it, provider) },
            errors = results,
        )
        // mountLocked checks hard dependencies again against the live map, so a plugin whose
        // dependency failed to mount earlier in this loop fails with a missing-plugin message.
        for ((jar, descriptor) in ordered) {
            results += mountLocked(jar, descriptor, provider)
        }
        results
    }

    /**
     * Unloads one plugin after verifying that no loaded light plugin needs it.
     *
     * @param id LightPlugin id.
     * @return Success, or a failure naming the active dependent plugins.
     */
    fun unload(id: String): LightPluginResult = lock.withLock {
        // There is no inactive check here; after close the map is empty, so the call reports that
        // the plugin is not loaded.
        val key = LightPluginGraph.normalizeKey(id)
        val plugin = loaded[key] ?: return@withLock LightPluginResult(
            success = false,
            id = id,
            message = "LightPlugin '$id' is not loaded.",
        )
        // Any non-empty answer blocks the unload and leaves the plugin mounted.
        val dependents = LightPluginGraph.hardDependents(key, loaded)
        if (dependents.isNotEmpty()) {
            return@withLock LightPluginResult(
                success = false,
                id = plugin.id,
                message = "Cannot unload light plugin '${plugin.id}' while active light plugin(s) depend on it: ${dependents.joinToString(", ")}",
            )
        }
        unloadLocked(plugin)
    }

    /**
     * Reloads a target plus its light-plugin tail in dependency order.
     *
     * @param id Target light plugin id.
     * @return Result for the explicitly requested target.
     */
    fun reload(id: String): LightPluginResult = lock.withLock {
        if (isInactive()) {
            return@withLock closedResult(id)
        }
        val key = LightPluginGraph.normalizeKey(id)
        val target = loaded[key] ?: return@withLock LightPluginResult(
            success = false,
            id = id,
            message = "LightPlugin '$id' is not loaded.",
        )
        // The timing covers both the teardown and the remount.
        val startedAt = System.nanoTime()
        // The chain must include the target, because getValue below throws otherwise. It is
        // unloaded from its end and remounted from its start, so entries near the end go down
        // first and come back last.
        val affected = LightPluginGraph.dependentChain(key, loaded)

        PlatformFactory.batchCacheEvictions {
            for (plugin in affected.asReversed()) {
                unloadLocked(plugin)
            }
        }

        val provider = PlatformProvider.resolveFor(hostContext)
        // Each JAR's descriptor is read again from disk, so edits to a JAR take effect. A deleted
        // JAR gives a descriptor failure. If the target fails, its dependents are still tried and
        // report the target as missing.
        val remounted = affected.associateWith { plugin ->
            remountLocked(plugin.sourceJar, provider)
        }
        // associateWith keeps chain order and is keyed by the old plugin objects.
        val primary = remounted.getValue(target)
        val dependentFailures = remounted.filterKeys { it != target }
            .values
            .filterNot { it.success }
            .map { "${it.id} (${it.message})" }
        // Integer division truncates; 12_900_000 ns gives 12 ms.
        val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
        // A failed target outranks dependent failures, and those outrank the cascade summary. With
        // three affected plugins the summary says "cascaded 2 dependent(s)".
        val message = when {
            !primary.success -> "Failed to reload light plugin '${target.id}': ${primary.message}"
            dependentFailures.isNotEmpty() -> "Reloaded '${primary.id}' in ${elapsedMs}ms, but dependent reload failed: ${dependentFailures.joinToString("; ")}"
            affected.size > 1 -> "Reloaded light plugin '${primary.id}' v${primary.plugin?.version} (cascaded ${affected.size - 1} dependent(s)) in ${elapsedMs}ms."
            else -> "Reloaded light plugin '${primary.id}' v${primary.plugin?.version} in ${elapsedMs}ms."
        }
        // Success, id, plugin and cause come from the target's own remount, so a dependent failure
        // shows only in the message.
        primary.copy(message = message, durationMs = elapsedMs)
    }

    /**
     * Unloads every plugin and loads the current top-level JAR set again.
     *
     * @return Results from loading every discovered plugin again.
     */
    fun reloadAll(): List<LightPluginResult> = lock.withLock {
        // After the full unload the map is empty, so loadAll mounts whatever JARs exist now. New
        // files are picked up, and removed files do not come back.
        if (isInactive()) {
            return@withLock emptyList()
        }
        unloadAllLocked()
        loadAll()
    }

    /**
     * Moves light-plugin lifetime to a new host.
     *
     * Every mounted plugin is unloaded, the host is switched, and the JARs
     * that still exist are mounted again under the new host.
     *
     * @param newHost New host context.
     */
    internal fun rebindHost(newHost: PluginContext): List<LightPluginResult> = lock.withLock {
        // Checks isClosed, not isInactive, so a container whose old host has closed can still
        // move. Passing the same host instance does nothing.
        if (isClosed || hostContext === newHost) {
            return@withLock emptyList()
        }
        // The JAR list is captured first because unloadAllLocked empties the map. It stays in load
        // order, so dependencies are remounted before their dependents.
        val previousJars = loaded.values.map { it.sourceJar }
        unloadAllLocked()
        // The host is switched between teardown and remount, so mountLocked hands the new host to
        // the loader. A container that is not kernel-managed closes with its host, so it moves to
        // the new host's closeables.
        if (!isKernelManaged) {
            hostContext.removeCloseable(this)
            newHost.addCloseable(this)
        }
        hostContext = newHost
        val provider = PlatformProvider.resolveFor(newHost)
        // JARs that no longer exist are dropped without producing a result.
        previousJars.asSequence()
            .filter { it.isFile }
            .map { remountLocked(it, provider) }
            .toList()
    }

    /**
     * Closes the container, unloads every light plugin and cleans stale
     * staging files. Repeated calls are harmless.
     */
    override fun close() {
        // Only the first caller gets past this check. The flag is set before taking the lock, so a
        // load waiting on the lock then sees isInactive and returns the closed result.
        if (!closed.compareAndSet(false, true)) {
            return
        }
        // Runs before unloading so that find and activeContainers stop returning this instance.
        // The two-argument remove leaves a newer container registered under the same id in place.
        unregisterContainer(this)
        lock.withLock {
            unloadAllLocked()
            loader.cleanupStaleStaging()
        }
    }

    private fun isInactive(): Boolean = closed.get() || hostContext.isClosed

    private fun closedResult(id: String): LightPluginResult = LightPluginResult(
        success = false,
        id = id,
        message = "LightPluginContainer '$containerId' is closed.",
    )

    private fun descriptorFailure(jar: File, cause: Throwable): LightPluginResult = LightPluginResult(
        success = false,
        id = jar.nameWithoutExtension,
        message = "Failed to read light-plugin descriptor: ${cause.message}",
        cause = cause,
    )

    /**
     * Returns the first candidate that exists as a regular file, or null if none does.
     */
    private fun resolveJar(jarFile: File): File? = sequenceOf(
        jarFile,
        File(directory, jarFile.name),
        if (!jarFile.isJar) File(directory, "${jarFile.name}.jar") else null,
    ).filterNotNull().firstOrNull { it.isFile }

    /**
     * Case-insensitive, so "Eco.JAR" counts.
     */
    private val File.isJar: Boolean
        get() = name.endsWith(".jar", ignoreCase = true)

    /**
     * Reads the descriptor from disk again instead of reusing one already in memory.
     */
    private fun remountLocked(jar: File, provider: PlatformProvider?): LightPluginResult {
        val descriptor = runCatching { LightPluginDescriptor.read(jar, provider) }
            .getOrElse { return descriptorFailure(jar, it) }
        return mountLocked(jar, descriptor, provider)
    }

    /**
     * A hard dependency counts as satisfied by a light plugin mounted in this container or by a
     * native plugin known to the provider. Soft dependencies are never required, but the class
     * loaders of those that are loaded are passed along. distinct removes a loader that appears
     * twice because an id is in both lists.
     */
    private fun mountLocked(jar: File, descriptor: LightPluginDescriptor, provider: PlatformProvider?): LightPluginResult {
        val missing = descriptor.depends.filterNot { dependency ->
            loaded.containsKey(LightPluginGraph.normalizeKey(dependency)) || isNativePresent(dependency, provider)
        }
        if (missing.isNotEmpty()) {
            return LightPluginResult(
                success = false,
                id = descriptor.id,
                message = "LightPlugin '${descriptor.id}' is missing required plugin(s): ${missing.joinToString(", ")}",
            )
        }
        val dependencyLoaders = (descriptor.depends + descriptor.softDepends)
            .mapNotNull { loaded[LightPluginGraph.normalizeKey(it)]?.classLoader }
            .distinct()
        val result = loader.load(hostContext, provider, jar, descriptor, dependencyLoaders)
        // Only a result that carries a plugin is recorded, under the normalized id of that
        // returned plugin.
        result.plugin?.let { loaded[LightPluginGraph.normalizeKey(it.id)] = it }
        return result
    }

    private fun unloadLocked(plugin: LightPlugin): LightPluginResult {
        // The entry is removed before the loader runs, so the plugin stops being tracked even if
        // loader.unload reports a failure.
        loaded.remove(LightPluginGraph.normalizeKey(plugin.id))
        return loader.unload(plugin)
    }

    private fun unloadAllLocked() {
        PlatformFactory.batchCacheEvictions {
            // reversed() copies the values into a new list, so removing entries inside the loop
            // does not disturb the iteration.
            for (plugin in loaded.values.reversed()) {
                unloadLocked(plugin)
            }
        }
    }

    /**
     * A null provider always gives false.
     */
    private fun isNativePresent(name: String, provider: PlatformProvider?): Boolean =
        provider?.isNativePluginPresent(name) == true

    companion object {
        internal const val RUNTIME_DIR_NAME = ".runtime"
        /**
         * Stores the container in its host context, so of(hostContext) returns the same instance
         * on later calls.
         */
        private val CONTAINER_KEY = ContextKey.of<LightPluginContainer>("LightPluginContainer.instance")
        /**
         * Spans all hosts and is keyed by normalized containerId.
         */
        private val ACTIVE_CONTAINERS = ConcurrentHashMap<String, LightPluginContainer>()

        private fun registerContainer(container: LightPluginContainer) {
            ACTIVE_CONTAINERS[LightPluginGraph.normalizeKey(container.containerId)] = container
            // Kernel-managed containers are kept out of the host context, just as init does not
            // tie them to the host's lifetime.
            if (!container.isKernelManaged) {
                container.hostContext.put(CONTAINER_KEY, container)
            }
        }

        private fun unregisterContainer(container: LightPluginContainer) {
            ACTIVE_CONTAINERS.remove(LightPluginGraph.normalizeKey(container.containerId), container)
        }

        /**
         * Returns the caller-scoped light-plugin container, using
         * `light-plugins` inside the caller's data folder by default.
         *
         * @param directory Explicit root for a new container. Defaults to
         * `light-plugins` inside the caller's data folder when omitted.
         * @return Lifecycle owner for light plugins rooted at [directory].
         */
        inline fun of(directory: File? = null): LightPluginContainer {
            // Because the function is inline, its body is expanded into the calling code, so
            // callerContext() is evaluated there.
            return of(MelnoVia.callerContext(), directory)
        }

        /**
         * Returns the host-scoped light-plugin container, using
         * `light-plugins` inside the host's data folder by default.
         *
         * The instance is closed with [hostContext].
         *
         * @param hostContext Primary plugin that scopes native dependencies and lifetime.
         * @param directory Explicit root for a new container; ignored when an
         * open container is already stored for [hostContext].
         * @return Scoped light-plugin container owned by [hostContext].
         */
        @JvmStatic
        @JvmOverloads
        fun of(hostContext: PluginContext, directory: File? = null): LightPluginContainer {
            // A stored container that has been closed is ignored and a new one is built. In that
            // case the new container also replaces the old one's registry entry.
            val existing = hostContext[CONTAINER_KEY]?.takeIf { !it.isClosed }
            if (existing != null) {
                return existing
            }
            // Creating the container registers it with the host context and the registry as a side
            // effect.
            return LightPluginContainer(hostContext, directory ?: File(getDataFolder(hostContext), "light-plugins"))
        }

        /**
         * Lists every active container after materializing the light-plugin runtime.
         *
         * @return Containers with kernel-managed ones first, then ordered by id.
         */
        @JvmStatic
        fun activeContainers(): List<LightPluginContainer> {
            // Makes sure the light-plugin runtime is materialized before the registry is read.
            LightPluginRuntime.ensureMaterialized()
            // Sorting by the descending boolean puts kernel-managed containers first. For example,
            // a kernel container "Zeta" comes before a normal container "alpha".
            return ACTIVE_CONTAINERS.values.asSequence()
                .filterNot { it.isInactive() }
                .sortedWith(compareByDescending<LightPluginContainer> { it.isKernelManaged }.thenBy { it.containerId.lowercase() })
                .toList()
        }

        /**
         * Finds an active container after materializing the light-plugin runtime.
         *
         * @param containerId Container identifier to resolve.
         * @return Active container, or `null` when none is active under [containerId].
         */
        @JvmStatic
        fun find(containerId: String): LightPluginContainer? {
            LightPluginRuntime.ensureMaterialized()
            // Returns null for a container that is registered but inactive, including one whose
            // host has closed.
            return ACTIVE_CONTAINERS[LightPluginGraph.normalizeKey(containerId)]?.takeIf { !it.isInactive() }
        }
    }
}
