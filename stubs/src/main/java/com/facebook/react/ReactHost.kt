// Stand-in for React Native's application-side host types. The real host runs a JavaScript engine
// and renderer in native libraries that cannot load on the JVM; this one only creates the native
// modules and view managers of the app's packages and lets the JavaScript side reach them.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost
}

interface ReactHost {
  /** The context that the host made when its first activity was created, or null before. */
  val currentReactContext: ReactContext?

  fun getViewManager(name: String): ViewManager<*>?

  fun onHostCreate(activity: Activity)

  fun onHostDestroy(activity: Activity)
}

/**
 * The application is not kept, unlike React Native's ReactNativeHost, which stores it for
 * getApplication.
 */
abstract class ReactNativeHost(application: Application) {
  abstract fun getPackages(): List<ReactPackage>

  protected abstract fun getJSMainModuleName(): String

  abstract fun getUseDeveloperSupport(): Boolean
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>>
}
