/*
 * Reads a LightPlugin's static description from a JAR without running any plugin code. read first
 * opens the optional properties manifest and rejects JARs whose runtime mode is anything other
 * than shared. It then merges the platform descriptor, the manifest and the file name, in that
 * order of preference. Dependency lists go through toDependencyIds, which removes the plugin
 * itself and, for soft dependencies, anything already listed as a hard dependency. runtimeSeries
 * is set after construction, so data-class equals, hashCode and copy ignore it, and a copy carries
 * null.
 */
package melnovia.common.light

import java.io.File
import java.io.InputStreamReader
import java.util.Properties
import java.util.jar.JarFile
import melnovia.common.runtime.platform.PlatformProvider

/**
 * LightPlugin 静态描述
 *
 * 从 melnovia 产出的 JAR 中读取，**不触发业务构造**。
 * 标识优先取平台描述中的名称，其次为 `META-INF/melnovia/manifest.properties` 中的 `plugin-id`，
 * 都没有时兜底为 jar 文件名。
 *
 * @param id 插件标识：优先来自平台描述的 name，其次 manifest `plugin-id`，最后为 jar 文件名
 * @param version 版本，优先来自平台描述，兜底 manifest `plugin-version`，再无则 [DEFAULT_VERSION]
 * @param mainPackage 业务包前缀（manifest `plugin-package`，否则从平台描述的主类推导）。**可为 null**
 * @param depends Plugin 依赖
 * @param softDepends 软依赖
 * @param requiredModules 要求父侧提供的 MelnoVia 模块 id
 */
data class LightPluginDescriptor(
    val id: String,
    val version: String = DEFAULT_VERSION,
    val mainPackage: String? = null,
    val depends: List<String> = emptyList(),
    val softDepends: List<String> = emptyList(),
    val requiredModules: Set<String> = emptySet(),
    val description: String = ""
) {

    /**
     * `manifest` 中 `series` 字段，由 [read] 填充；
     * 未经 [read] 构造的描述为 null。
     */
    internal var runtimeSeries: String? = null
        /**
         * Only code inside this class can assign it, and in practice only read does.
         */
        private set

    companion object {

        private const val DEFAULT_VERSION = "1.0.0"
        private const val MANIFEST_PATH = "META-INF/melnovia/manifest.properties"

        private val VALID_ID = Regex("[a-zA-Z0-9._-]+")

        /**
         * 从 JAR 读取描述
         *
         * @param jarFile melnovia 构建产出的 LightPlugin JAR
         * @param provider 平台提供者；传 null 则只用 manifest 与文件名
         * @throws IllegalArgumentException JAR 不存在、不是 shared 模式或 id 不合法
         */
        @JvmStatic
        @JvmOverloads
        fun read(jarFile: File, provider: PlatformProvider? = null): LightPluginDescriptor {
            require(jarFile.isFile) { "LightPlugin JAR does not exist: ${jarFile.absolutePath}" }
            val manifest = readManifest(jarFile)
            // A blank value counts as absent and the comparison ignores case, so " Shared " passes
            // while "isolated" fails.
            val runtimeMode = manifest?.getProperty("runtime-mode")?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()
            require(runtimeMode == null || runtimeMode == "shared") {
                "Plugin '${jarFile.name}' uses runtime-mode=$runtimeMode; only MelnoVia shared-mode plugins can run as LightPlugin."
            }
            // The provider is only consulted after the mode check, so a non-shared JAR fails
            // before any platform parsing happens.
            val platform = provider?.readPluginDescriptor(jarFile)
            // 标识优先取平台描述的 name，其次 manifest plugin-id，最后兜底 jar 文件名
            val id = trimToNull(platform?.name)
                ?: trimToNull(manifest?.getProperty("plugin-id"))
                ?: jarFile.nameWithoutExtension.trim()
            // id 限定安全字符集，且不能为 "." 或 ".."
            require(id.matches(VALID_ID) && id != "." && id != "..") {
                "Invalid light plugin id '$id' in ${jarFile.name} (allowed: [a-zA-Z0-9._-])"
            }
            // Whenever platform?.depends is non-null, even as an empty list, the manifest's
            // plugin-depends is never read.
            val depends = toDependencyIds(platform?.depends ?: manifest?.getProperty("plugin-depends")?.split(','), id)
            val version = trimToNull(platform?.version)
                ?: trimToNull(manifest?.getProperty("plugin-version"))
                ?: DEFAULT_VERSION
            // manifest 无声明就从平台描述的主类推导包前缀；两者都没有时为 null
            val mainPackage = trimToNull(manifest?.getProperty("plugin-package"))?.removeSuffix(".")?.takeIf { it.isNotEmpty() }
                ?: packageOf(platform?.mainClass)
            // The hard dependencies are passed as exclusions, so with depends [Vault] the soft
            // value "vault, Essentials" becomes [Essentials].
            val softDepends = toDependencyIds(platform?.softDepends ?: manifest?.getProperty("plugin-soft-depends")?.split(','), id, *depends.toTypedArray())
            // A missing key splits into a single empty string, which the filter drops, giving an
            // empty set. LinkedHashSet keeps the declared order and drops duplicates.
            val modules = (manifest?.getProperty("modules") ?: "")
                .split(',')
                .map { it.trim() }
                .filterTo(LinkedHashSet()) { it.isNotEmpty() }
            return LightPluginDescriptor(
                id = id,
                version = version,
                mainPackage = mainPackage,
                depends = depends,
                softDepends = softDepends,
                requiredModules = modules,
                description = platform?.description ?: manifest?.getProperty("plugin-description") ?: ""
            ).apply {
                // Assigned inside apply because it is not a constructor parameter; a blank value
                // is stored as null.
                runtimeSeries = trimToNull(manifest?.getProperty("series"))
            }
        }

        /**
         * Returns null when the JAR has no manifest entry. The UTF-8 reader lets non-Latin values
         * load correctly, whereas Properties.load with a raw stream would assume ISO-8859-1.
         */
        private fun readManifest(jarFile: File): Properties? {
            JarFile(jarFile).use { jar ->
                val entry = jar.getJarEntry(MANIFEST_PATH) ?: return null
                InputStreamReader(jar.getInputStream(entry), Charsets.UTF_8).use { reader ->
                    return Properties().apply { load(reader) }
                }
            }
        }

        /** `main: com.example.myplugin.MyPlugin` → `com.example.myplugin`（去掉 `.boot` 后缀） */
        private fun packageOf(mainClass: String?): String? {
            val main = trimToNull(mainClass) ?: return null
            // "com.example.boot.Main" gives "com.example.boot", then "com.example"; a class with
            // no package gives "", so the result is null.
            val pkg = main.substringBeforeLast('.', "")
            return pkg.removeSuffix(".boot").takeIf { it.isNotEmpty() }
        }

        private fun toDependencyIds(values: List<String>?, selfId: String, vararg extraExcluded: String): List<String> {
            // Self and exclusion checks ignore case, but distinct does not, so "Foo" and "foo"
            // both survive; the first occurrence order is kept.
            return values.orEmpty()
                .asSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.equals(selfId, ignoreCase = true) }
                .filter { id -> extraExcluded.none { it.equals(id, ignoreCase = true) } }
                .distinct()
                .toList()
        }

        /**
         * Null, empty and whitespace-only input all become null; anything else comes back trimmed.
         */
        private fun trimToNull(value: String?): String? = value?.trim()?.takeIf { it.isNotEmpty() }
    }
}
