// Stand-in for React Native's Promise: the JavaScript side (in tests: the test) hands one in with
// each asynchronous call and receives the result through it.
package com.facebook.react.bridge

/**
 * React Native's Promise also declares reject(Throwable) and other overloads that are left out
 * here.
 */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}
