package melnovia.common.light

/** [LightPluginLoader.load] / [LightPluginLoader.unload] 的执行结果。 */
data class LightPluginResult(
    val success: Boolean,
    val id: String,
    val message: String,
    val plugin: LightPlugin? = null,
    val durationMs: Long = 0L,
    val cause: Throwable? = null,
)
