// Stand-in for SoLoader: the real one loads Android-only native libraries, which cannot load on
// the JVM. This one keeps what it is given.
package com.facebook.soloader

import android.content.Context

/**
 * SoLoader's ExternalSoMapping declares library-name mapping methods, and this one declares none.
 */
interface ExternalSoMapping

object SoLoader {
  var context: Context? = null
    private set
  var soMapping: ExternalSoMapping? = null
    private set

  @JvmStatic
  fun init(context: Context, soMapping: ExternalSoMapping) {
    this.context = context
    this.soMapping = soMapping
  }
}
