/*
 * Resolves a plugin context's data folder.
 */
package melnovia.common.platform.function

import java.io.File
import melnovia.common.runtime.PluginContext

/**
 * Returns the data folder of [context], or `plugins/<pluginId>` where it has none.
 */
fun getDataFolder(context: PluginContext): File = context.dataFolder ?: File("plugins", context.pluginId)
