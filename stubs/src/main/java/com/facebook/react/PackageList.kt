// Stand-in for the class that React Native's tooling generates from an app's native dependencies.
// This app has none beyond React Native itself, so it gives React Native's core package alone.
package com.facebook.react

import com.facebook.react.shell.MainReactPackage

class PackageList(private val reactNativeHost: ReactNativeHost) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
