// Stand-in for React Native's contexts. The real ones reach a JavaScript engine through native
// libraries that cannot load on the JVM; this one holds the native modules that the host created,
// the activity that the host runs in, and the JavaScript modules that the JavaScript side handed in.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
    internal set

  internal val nativeModules = HashMap<String, NativeModule>()
  private val jsModules = HashMap<Class<*>, Any>()

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]

  open fun <T : Any> getJSModule(jsInterface: Class<T>): T? = jsModules[jsInterface]?.let(jsInterface::cast)

  /**
   * React Native's ReactContext has no setJSModule, because its JavaScript modules come from the
   * running JavaScript engine.
   */
  fun <T : Any> setJSModule(jsInterface: Class<T>, module: T) {
    jsModules[jsInterface] = module
  }
}

class ReactApplicationContext(context: Context) : ReactContext(context.applicationContext)
