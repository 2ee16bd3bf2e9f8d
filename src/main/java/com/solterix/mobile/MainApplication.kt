/*
 * Sets up the process-wide React Native host and the native libraries it needs when the app
 * starts, then tunes the image cache. The host serves a bundled index module with developer
 * support off and the new architecture and Hermes on.
 */
package com.solterix.mobile

import android.app.Application
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              // The app's own package is added after the autolinked ones in the list.
              add(IrbisNativeStoragePackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader must be initialised before the entry point loads its native libraries, so this
    // order is needed.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // Load the native entry point for the New Architecture.
    DefaultNewArchitectureEntryPoint.load()

    // Image pipeline setup failures are ignored.
    try {
      val builder = ImagePipelineConfig.newBuilder(this)
          .setDownsampleEnabled(true)
          .setBitmapMemoryCacheParamsSupplier {
              // The supplier builds fresh limits each time the pipeline asks: up to 256 bitmaps
              // totalling 64 MB, with no single bitmap above 8 MB.
              MemoryCacheParams(
                  67_108_864, // 64MB max cache
                  256, // Max entries
                  33_554_432, // 32MB max eviction
                  128, // Max cached eviction entries
                  8_388_608, // 8MB max cache entry
              )
          }
      Fresco.initialize(this, builder.build())
    } catch (e: Exception) {
    }
  }
}
