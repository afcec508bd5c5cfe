/*
 * Names the runtime layers of MelnoVia's layered class loading: each layer is a class loader
 * recorded under an id.
 */
package melnovia.loader

import java.util.concurrent.ConcurrentHashMap

/**
 * Ids of the runtime layers' class loaders.
 */
object RuntimeLayers {

    private val layerIds = ConcurrentHashMap<ClassLoader, String>()

    /** Records [loader] as the runtime layer [id]. */
    @JvmStatic
    fun register(id: String, loader: ClassLoader) {
        layerIds[loader] = id
    }

    /** Returns the id of the runtime layer [loader] belongs to, or `null` for none. */
    @JvmStatic
    fun loaderIdOf(loader: ClassLoader): String? = layerIds[loader]
}
