/*
 * Platform-wide services. batchCacheEvictions groups the cache evictions of a block; this code base
 * holds no such cache, so the block just runs.
 */
package melnovia.common.platform

/**
 * Platform-wide services.
 */
object PlatformFactory {

    /** Runs [block] as one batch of cache evictions and returns its result. */
    fun <T> batchCacheEvictions(block: () -> T): T = block()
}
