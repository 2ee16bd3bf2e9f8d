/*
 * Lets the tests act as the JavaScript bundle. launch starts MainActivity, which brings up the
 * host's React context. storage finds the module by its exported name in that context, and throws
 * a NullPointerException if launch has not run. JsPromise records how each call settled.
 */
package com.solterix.mobile

import android.content.Intent
import com.facebook.react.bridge.Promise
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** Plays the JavaScript side: starts the app and calls its native parts as the bundle would. */
object JsSide {
    val app: MainApplication
        get() = RuntimeEnvironment.getApplication() as MainApplication

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    val storage: IrbisNativeStorageModule
        get() = app.reactHost.currentReactContext!!.getNativeModule("IrbisNativeStorage") as IrbisNativeStorageModule

    /** Calls a promise method and returns the promise, settled or not. */
    fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also(method)
}

/**
 * settled tells a pending promise apart from one resolved with null, which value alone cannot do.
 */
class JsPromise : Promise {
    var settled = false
    var value: Any? = null
    var code: String? = null
    var message: String? = null

    override fun resolve(value: Any?) {
        settled = true
        this.value = value
    }

    override fun reject(code: String, message: String?) {
        settled = true
        this.code = code
        this.message = message
    }

    /**
     * The throwable is dropped, so tests compare only code and message.
     */
    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}
