// Stand-in for React Native's host (see ReactHost.kt): on its first activity it makes one
// ReactApplicationContext and creates the native modules and view managers of every package that
// the app's ReactNativeHost returns. No JavaScript engine is started.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

/**
 * React Native's ReactHostImpl is built from a host delegate and component factory, not from a
 * ReactNativeHost.
 */
class ReactHostImpl(val context: Context, private val reactNativeHost: ReactNativeHost) : ReactHost {
  override var currentReactContext: ReactContext? = null
    private set

  private val viewManagers = HashMap<String, ViewManager<*>>()

  override fun getViewManager(name: String): ViewManager<*>? = viewManagers[name]

  override fun onHostCreate(activity: Activity) {
    val reactContext = currentReactContext ?: ReactApplicationContext(context).also { created ->
      for (reactPackage in reactNativeHost.getPackages()) {
        reactPackage.createNativeModules(created).forEach { created.nativeModules[it.getName()] = it }
        reactPackage.createViewManagers(created).forEach { viewManagers[it.getName()] = it }
      }
      currentReactContext = created
    }
    reactContext.currentActivity = activity
  }

  override fun onHostDestroy(activity: Activity) {
    currentReactContext?.takeIf { it.currentActivity === activity }?.currentActivity = null
  }
}
