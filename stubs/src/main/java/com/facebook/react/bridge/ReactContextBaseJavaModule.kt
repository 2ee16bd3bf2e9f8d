// Stand-in for React Native's native module base types; the real bridge that calls them runs in
// native libraries that cannot load on the JVM, so the JavaScript side calls their methods directly.
package com.facebook.react.bridge

import android.app.Activity

/**
 * React Native's NativeModule also declares initialize and invalidate, and only getName is kept
 * here.
 */
interface NativeModule {
  fun getName(): String
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod(val isBlockingSynchronousMethod: Boolean = false)

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) :
    NativeModule {
  protected val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity
}
