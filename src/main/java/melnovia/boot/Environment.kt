/*
 * Settings of the running MelnoVia, read from system properties.
 */
package melnovia.boot

/**
 * Settings of the running MelnoVia.
 */
object Environment {

    /** The built-in light plugins folder: `melnovia.light-plugins`, default `light-plugins`. */
    @JvmStatic
    fun fileLightPlugins(): String = System.getProperty("melnovia.light-plugins", "light-plugins")
}
