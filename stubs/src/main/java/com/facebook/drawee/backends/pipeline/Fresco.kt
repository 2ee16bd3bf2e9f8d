// Stand-in for Fresco's entry point: the real image pipeline decodes in Android-only native
// libraries that cannot load on the JVM. This one keeps the configuration and a memory cache.
package com.facebook.drawee.backends.pipeline

import android.content.Context
import com.facebook.imagepipeline.core.ImagePipeline
import com.facebook.imagepipeline.core.ImagePipelineConfig

object Fresco {
  private var imagePipeline: ImagePipeline? = null

  /**
   * Ignores the context, unlike Fresco, which uses it to set up Drawee.
   */
  @JvmStatic
  fun initialize(context: Context, imagePipelineConfig: ImagePipelineConfig) {
    imagePipeline = ImagePipeline(imagePipelineConfig)
  }

  @JvmStatic
  fun hasBeenInitialized(): Boolean = imagePipeline != null

  @JvmStatic
  fun getImagePipeline(): ImagePipeline = checkNotNull(imagePipeline) { "Fresco has not been initialized" }
}
