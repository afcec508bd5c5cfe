/*
 * Turns a plugin JAR into a running child PluginContext under a host context, and tears it down
 * again. load checks that the host has a class loader, a native plugin and a provider. It then
 * mounts any required modules, copies the JAR into the staging folder and builds the context and
 * its own class loader. Finally it opens a platform session and drives it through the lifecycle
 * stages. Every failure comes back as an unsuccessful LightPluginResult instead of a thrown
 * exception, and rollback undoes whatever was already built. unload reverses a successful load: it
 * disables the session, closes the loader and deletes the staged copy.
 */
package melnovia.common.light

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong
import melnovia.boot.ClassLoaderRegistry
import melnovia.common.BinaryCache
import melnovia.common.LifeCycle
import melnovia.common.runtime.PluginContext
import melnovia.common.runtime.platform.PlatformProvider
import melnovia.common.runtime.platform.PlatformSession
import melnovia.loader.RuntimeLayers

/**
 * JAR → [PluginContext] 轻量加载流水线。
 */
class LightPluginLoader(
    private val dataRoot: File,
    private val stagingDir: File,
) {

    /**
     * 加载一个轻量插件。
     *
     * @param hostContext 宿主插件上下文。
     * @param provider    宿主对应的 [PlatformProvider]。
     * @param sourceJar   插件源 JAR（加载前会复制到 staging）。
     * @param descriptor  解析后的 [LightPluginDescriptor]。
     * @param depLoaders  已加载的兄弟 LightPlugin ClassLoader 列表。
     */
    fun load(
        hostContext: PluginContext,
        provider: PlatformProvider?,
        sourceJar: File,
        descriptor: LightPluginDescriptor,
        depLoaders: List<LightPluginClassLoader>,
    ): LightPluginResult {
        // The start time is taken first so that every result records durationMs, including the
        // early failures.
        val started = System.nanoTime()
        val pluginId = descriptor.id
        val hostId = hostContext.pluginId

        // These three checks run before any file is touched, so their failures need no cleanup;
        // the host loader becomes the parent of the plugin's class loader.
        val hostLoader = hostContext.pluginClassLoader
            ?: return loadFailure(pluginId, started,
                "Host context '$hostId' has no active ClassLoader.")
        val hostNative = hostContext.nativePlugin
            ?: return loadFailure(pluginId, started,
                "Host context '$hostId' has no active native plugin.")
        val effectiveProvider = provider
            ?: return loadFailure(pluginId, started,
                "No PlatformProvider available for host '$hostId'.")

        // Modules are mounted only when the descriptor lists some. A failure here returns before
        // staging, so there is nothing to roll back.
        if (descriptor.requiredModules.isNotEmpty()) {
            runCatching {
                ensureSharedCoreModules(sourceJar, descriptor)
            }.onFailure { error ->
                return loadFailure(
                    pluginId,
                    started,
                    "Failed to mount required MelnoVia modules for '$pluginId': ${error.message}",
                    error,
                )
            }
        }

        // The plugin loader reads the staged copy rather than sourceJar, and unload deletes that
        // copy when it is done.
        val staged = runCatching { stageJar(sourceJar, pluginId) }
            .getOrElse { error ->
                return loadFailure(
                    pluginId,
                    started,
                    "Failed to stage light plugin JAR '${sourceJar.name}': ${error.message}",
                    error,
                )
            }

        val dataFolder = File(dataRoot, pluginId)
        val classLoader = LightPluginClassLoader(pluginId, staged, hostLoader, depLoaders)

        // Both variables are declared outside try so the catch block can roll back exactly what
        // exists: a null session means only the context is closed.
        var context: PluginContext? = null
        var session: PlatformSession? = null
        try {
            val pluginContext = PluginContext(hostNative, pluginId, classLoader)
                .pluginVersion(descriptor.version)
                .dataFolder(dataFolder)
                .jarFile(staged)
                .pluginPackage(descriptor.mainPackage)
                .parent(hostContext)
            context = pluginContext
            // The canonical path is preferred; if resolving it throws, the absolute path is bound
            // instead.
            BinaryCache.bindSourcePath(pluginContext, runCatching { sourceJar.canonicalPath }.getOrElse { sourceJar.absolutePath })
            val openedSession = effectiveProvider.open(pluginContext)
            session = openedSession
            // putIfAbsent keeps any provider entry that open may already have stored.
            pluginContext.putIfAbsent(PlatformProvider.CONTEXT_KEY, effectiveProvider)
            start(openedSession, hostContext)
            // A startup stage can leave the context stopped or closed; that is rolled back and
            // reported as a failure with no cause.
            if (pluginContext.isStopped || pluginContext.isClosed) {
                rollback(openedSession, pluginContext, classLoader, staged)
                return loadFailure(pluginId, started, "LightPlugin '$pluginId' aborted during startup.")
            }
            val plugin = LightPlugin(descriptor, sourceJar, staged, dataFolder, classLoader, openedSession)
            val duration = elapsedMs(started)
            return LightPluginResult(
                success = true,
                id = pluginId,
                message = "Loaded light plugin '$pluginId' v${descriptor.version} in ${duration}ms.",
                plugin = plugin,
                durationMs = duration,
            )
        } catch (t: Throwable) {
            rollback(session, context, classLoader, staged)
            return loadFailure(id = pluginId, started = started,
                message = "Failed to load light plugin '$pluginId': ${t.javaClass.simpleName}: ${t.message}",
                cause = t,
            )
        }
    }

    /**
     * 同步卸载（阻塞）。
     */
    fun unload(plugin: LightPlugin): LightPluginResult {
        val started = System.nanoTime()
        var failure: Throwable? = null
        // If DISABLE throws, that error becomes the failure and the session is closed directly as
        // a fallback. A later class-loader error becomes the failure when none exists, or is added
        // as suppressed to the first one. The staged JAR is deleted in every case.
        runCatching { plugin.session.lifeCycle(LifeCycle.DISABLE) }
            .onFailure {
                failure = it
                runCatching { plugin.session.close() }
            }
        runCatching { plugin.classLoader.close() }
            .onFailure { error -> if (failure == null) failure = error else failure?.addSuppressed(error) }
        deleteQuietly(plugin.stagedJar)
        val duration = elapsedMs(started)
        return if (failure == null) {
            LightPluginResult(
                success = true,
                id = plugin.id,
                message = "Unloaded light plugin '${plugin.id}' in ${duration}ms.",
                durationMs = duration,
            )
        } else {
            LightPluginResult(
                success = false,
                id = plugin.id,
                message = "Unloaded light plugin '${plugin.id}' with error: ${failure?.message}",
                durationMs = duration,
                cause = failure,
            )
        }
    }

    /** 清理 staging/ 下残留文件。 */
    fun cleanupStaleStaging() {
        // listFiles returns null when the folder is missing, in which case nothing happens.
        stagingDir.listFiles()?.forEach { deleteQuietly(it) }
    }

    private fun start(session: PlatformSession, hostContext: PluginContext) {
        // CONST, INIT, LOAD and ENABLE run in that order. ACTIVE runs at once only if the host has
        // reached ACTIVE; for a host still at ENABLE it is scheduled instead.
        STARTUP_STAGES.forEach(session::lifeCycle)
        if (hostContext.currentLifeCycle >= LifeCycle.ACTIVE) {
            session.lifeCycle(LifeCycle.ACTIVE)
        } else {
            session.scheduleActive()
        }
    }

    private fun rollback(
        session: PlatformSession?,
        context: PluginContext?,
        classLoader: LightPluginClassLoader,
        stagedJar: File,
    ) {
        // A session that reached ENABLE is torn down through DISABLE, while an earlier one is just
        // closed. Each step sits in its own runCatching so the loader close and the file delete
        // still run.
        runCatching {
            when {
                session == null -> context?.close()
                session.context.currentLifeCycle >= LifeCycle.ENABLE -> session.lifeCycle(LifeCycle.DISABLE)
                else -> session.close()
            }
        }
        runCatching { classLoader.close() }
        deleteQuietly(stagedJar)
    }

    private fun stageJar(sourceJar: File, pluginId: String): File {
        stagingDir.mkdirs()
        // Every character outside letters, digits, dot, underscore and dash becomes an underscore.
        // For example, "my plugin/x" with counter 1 is staged as "my_plugin_x-1.jar", so repeated
        // loads of one id never share a file.
        val name = pluginId.replace(SAFE_ID_REGEX, "_")
        val staged = File(stagingDir, "$name-${STAGE_SEQ.incrementAndGet()}.jar")
        Files.newOutputStream(staged.toPath()).use { output -> Files.copy(sourceJar.toPath(), output) }
        // Copying the timestamp is best effort; a failure here does not stop the load.
        runCatching { staged.setLastModified(sourceJar.lastModified()) }
        return staged
    }

    private fun deleteQuietly(file: File) {
        runCatching {
            // If the file cannot be deleted now, its removal is deferred to JVM exit, and all
            // exceptions are swallowed.
            if (file.exists() && !file.delete()) file.deleteOnExit()
        }
    }

    private fun ensureSharedCoreModules(sourceJar: File, descriptor: LightPluginDescriptor) {
        // Mounting is skipped silently when this class's loader has no runtime-layer id or when no
        // holder lease exists.
        val ownerId = RuntimeLayers.loaderIdOf(LightPluginLoader::class.java.classLoader) ?: return
        ClassLoaderRegistry.acquireExisting(ownerId, MODULE_HOLDER_ID).use { coreLease ->
            if (coreLease == null) return
            // RuntimeLoader is resolved through the leased loader so the call uses that loader's
            // copy; use closes the lease afterwards.
            val runtimeLoader = Class.forName(
                "melnovia.loader.RuntimeLoader",
                true,
                coreLease.loader(),
            )
            val ensureModules = runtimeLoader.getMethod(
                "ensureModules",
                File::class.java,
                String::class.java,
                Set::class.java,
            )
            // The reflective wrapper is unwrapped so the load failure message shows the real
            // error.
            try {
                ensureModules.invoke(null, sourceJar, descriptor.runtimeSeries, descriptor.requiredModules)
            } catch (error: InvocationTargetException) {
                throw error.targetException ?: error
            }
        }
    }

    /**
     * Integer division truncates, so 1_999_999 ns becomes 1 ms.
     */
    private fun elapsedMs(started: Long): Long = (System.nanoTime() - started) / 1_000_000L

    private fun loadFailure(
        id: String,
        started: Long,
        message: String,
        cause: Throwable? = null,
    ): LightPluginResult = LightPluginResult(
        success = false,
        id = id,
        message = message,
        durationMs = elapsedMs(started),
        cause = cause,
    )

    companion object {
        private const val MODULE_HOLDER_ID = "melnovia:light-plugin-modules"
        // The counter lives in the companion object, so every loader instance shares it; it starts
        // at 0, so the first staged file ends in -1.
        private val STAGE_SEQ = AtomicLong(0L)
        private val SAFE_ID_REGEX = Regex("[^a-zA-Z0-9._-]")
        private val STARTUP_STAGES = listOf(LifeCycle.CONST, LifeCycle.INIT, LifeCycle.LOAD, LifeCycle.ENABLE)
    }
}
