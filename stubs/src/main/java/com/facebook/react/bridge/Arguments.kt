// Stand-in for React Native's Arguments and writable maps and arrays. The real ones are backed by
// native memory in Android-only libraries that cannot load on the JVM; these are plain Java maps
// and lists that the JavaScript side (in tests: the test) reads directly.
package com.facebook.react.bridge

/**
 * Unlike React Native's WritableMap, which is an interface with getters such as getString, this is
 * a HashMap that callers read by key.
 */
class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) { put(key, value) }

  fun putInt(key: String, value: Int) { put(key, value) }

  fun putDouble(key: String, value: Double) { put(key, value) }

  fun putBoolean(key: String, value: Boolean) { put(key, value) }
}

class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) { add(map) }
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()

  @JvmStatic fun createArray(): WritableArray = WritableArray()
}
