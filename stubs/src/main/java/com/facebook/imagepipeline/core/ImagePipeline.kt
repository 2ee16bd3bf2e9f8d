// Stand-in for Fresco's image pipeline and its configuration (see Fresco.kt).
package com.facebook.imagepipeline.core

import android.content.Context
import com.facebook.common.internal.Supplier
import com.facebook.imagepipeline.cache.MemoryCacheParams

class ImagePipeline(val config: ImagePipelineConfig) {
  /** Decoded images kept in memory, by key. */
  val bitmapMemoryCache = HashMap<Any, Any>()

  /**
   * Fresco also clears its encoded-image memory cache here.
   */
  fun clearMemoryCaches() {
    bitmapMemoryCache.clear()
  }
}

class ImagePipelineConfig private constructor(builder: Builder) {
  val isDownsampleEnabled = builder.downsampleEnabled
  val bitmapMemoryCacheParamsSupplier = builder.bitmapMemoryCacheParamsSupplier

  class Builder internal constructor() {
    internal var downsampleEnabled = false
    internal var bitmapMemoryCacheParamsSupplier: Supplier<MemoryCacheParams>? = null

    fun setDownsampleEnabled(downsampleEnabled: Boolean) = apply { this.downsampleEnabled = downsampleEnabled }

    fun setBitmapMemoryCacheParamsSupplier(supplier: Supplier<MemoryCacheParams>) =
        apply { bitmapMemoryCacheParamsSupplier = supplier }

    fun build() = ImagePipelineConfig(this)
  }

  companion object {
    /**
     * Ignores the context, unlike Fresco's builder, which keeps it.
     */
    @JvmStatic
    fun newBuilder(context: Context) = Builder()
  }
}
