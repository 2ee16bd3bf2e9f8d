/*
 * Hands React Native the app's two native parts: each call builds a fresh IrbisNativeStorageModule
 * bound to the given context and a fresh IrbisWebViewManager, which takes no context at all.
 */
package com.solterix.mobile

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class IrbisNativeStoragePackage : ReactPackage {

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(IrbisNativeStorageModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*>> {
        return listOf(IrbisWebViewManager())
    }
}
