/*
 * Checks start-up: launching MainActivity must initialize Fresco, leave the activity resumed, and
 * register the storage module and the web view manager with the host under their exported names.
 */
package com.solterix.mobile

import com.facebook.drawee.backends.pipeline.Fresco
import com.solterix.mobile.JsSide.app
import com.solterix.mobile.JsSide.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsTheAppWithItsNativeParts() {
        val activity = launch().get()

        assertTrue(Fresco.hasBeenInitialized())
        assertTrue(activity.isResumed)
        assertEquals("SolteRix Mobile", activity.getString(R.string.app_name))
        val host = app.reactHost
        assertTrue(host.currentReactContext!!.getNativeModule("IrbisNativeStorage") is IrbisNativeStorageModule)
        assertTrue(host.getViewManager("IrbisNativeWebView") is IrbisWebViewManager)
        // Printing only shows up in the test output; nothing is asserted on it.
        println("Started ${app.javaClass.simpleName} and ${activity.javaClass.simpleName}")
    }
}
