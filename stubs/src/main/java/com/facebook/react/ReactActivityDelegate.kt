// Stand-in for React Native's activity delegate (see ReactActivity.java): it gives the activity to
// the app's host while the activity lives. No JavaScript screen is started here.
package com.facebook.react

open class ReactActivityDelegate(private val activity: ReactActivity, protected val mainComponentName: String?) {
  private val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  open fun onCreate() {
    reactHost.onHostCreate(activity)
  }

  open fun onDestroy() {
    reactHost.onHostDestroy(activity)
  }
}
