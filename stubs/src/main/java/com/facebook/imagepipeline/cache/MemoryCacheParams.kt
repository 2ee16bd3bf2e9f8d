// Stand-in for Fresco's memory cache limits (see Fresco.kt).
package com.facebook.imagepipeline.cache

class MemoryCacheParams(
    val maxCacheSize: Int,
    val maxCacheEntries: Int,
    val maxEvictionQueueSize: Int,
    val maxEvictionQueueEntries: Int,
    val maxCacheEntrySize: Int,
)
