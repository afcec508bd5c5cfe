/*
 * Class loaders held for a runtime layer under holder ids. acquireExisting leases a loader that is
 * already held; it never creates one.
 */
package melnovia.boot

import java.util.concurrent.ConcurrentHashMap

/**
 * Class loaders held for runtime layers.
 */
object ClassLoaderRegistry {

    private val holders = ConcurrentHashMap<Pair<String, String>, ClassLoader>()

    /** Records [loader] as held for the layer [ownerId] under [holderId]. */
    @JvmStatic
    fun register(ownerId: String, holderId: String, loader: ClassLoader) {
        holders[ownerId to holderId] = loader
    }

    /** Returns a lease on the loader held for [ownerId] under [holderId], or `null` where none is held. */
    @JvmStatic
    fun acquireExisting(ownerId: String, holderId: String): Lease? = holders[ownerId to holderId]?.let { Lease(it) }

    /**
     * A lease on a held class loader; [loader] answers until the lease is closed.
     */
    class Lease internal constructor(loader: ClassLoader) : AutoCloseable {

        @Volatile
        private var leased: ClassLoader? = loader

        /**
         * Returns the leased loader.
         *
         * @throws IllegalStateException once the lease is closed.
         */
        fun loader(): ClassLoader = checkNotNull(leased) { "Lease is closed." }

        override fun close() {
            leased = null
        }
    }
}
