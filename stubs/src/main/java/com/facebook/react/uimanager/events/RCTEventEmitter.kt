// Stand-in for React Native's event receiver on the JavaScript side: the JavaScript side (in tests:
// the test) hands in its own through ReactContext.setJSModule.
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap

/**
 * React Native's RCTEventEmitter also declares receiveTouches.
 */
interface RCTEventEmitter {
  fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?)
}
