// Stand-in for React Native's view manager types. The real renderer that calls them runs in native
// libraries that cannot load on the JVM; here the JavaScript side creates a view through its
// manager with a tag, as the renderer does, and sets its props by calling the setters.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext

/**
 * React Native's createView also receives initial props and state, but this one takes only the tag
 * and context.
 */
abstract class ViewManager<T : View> {
  abstract fun getName(): String

  protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

  /** Creates the view for the renderer; the tag becomes the view's id. */
  fun createView(reactTag: Int, reactContext: ThemedReactContext): T =
      createViewInstance(reactContext).apply { id = reactTag }

  open fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any>? = null
}

abstract class SimpleViewManager<T : View> : ViewManager<T>()

/** The context of the views: events go through the application context's JavaScript modules. */
class ThemedReactContext(val reactApplicationContext: ReactApplicationContext, base: Context) : ReactContext(base) {
  override fun <T : Any> getJSModule(jsInterface: Class<T>): T? = reactApplicationContext.getJSModule(jsInterface)
}
