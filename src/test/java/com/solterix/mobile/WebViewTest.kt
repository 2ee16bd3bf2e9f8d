/*
 * Checks the IrbisNativeWebView component: how the manager sets up a WebView, loads HTML or a URL,
 * runs injected script, and sends page messages, console lines, load errors and the end of loading
 * to the JavaScript side. Before each test, the host's context gets an RCTEventEmitter that
 * records every event, and the manager creates the view with tag 7 and shows it as the activity's
 * content. Robolectric's WebView shadow records loads and evaluated scripts, and the tests call
 * the view's clients by hand in place of a real page.
 */
package com.solterix.mobile

import android.net.Uri
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.solterix.mobile.JsSide.app
import com.solterix.mobile.JsSide.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    /**
     * Each event is stored as target tag, event name and payload, in the order it was sent.
     */
    private val events = mutableListOf<Triple<Int, String, WritableMap?>>()
    private lateinit var manager: IrbisWebViewManager
    private lateinit var view: WebView

    /** The JavaScript side creates the component with tag 7 and mounts it, as the renderer does. */
    @Before
    fun createView() {
        val activity = launch().get()
        val context = app.reactHost.currentReactContext as ReactApplicationContext
        // setJSModule swaps in this recorder, so the events the manager dispatches land in the
        // list.
        context.setJSModule(RCTEventEmitter::class.java, object : RCTEventEmitter {
            override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
                events += Triple(targetTag, eventName, params)
            }
        })
        manager = app.reactHost.getViewManager("IrbisNativeWebView") as IrbisWebViewManager
        // The tag becomes the view's id, which the events then carry as their target.
        view = manager.createView(7, ThemedReactContext(context, activity))
        activity.setContentView(view)
    }

    /**
     * Requires the latest event to be topMessage for tag 7 and returns its data string.
     */
    private fun lastMessage() = events.last().also { assertEquals(7 to "topMessage", it.first to it.second) }.third!!["data"]

    @Test
    fun showsAPageAndPassesItsMessages() {
        assertEquals(7, view.id)
        // JavaScript and DOM storage must both be switched on.
        assertTrue(view.settings.javaScriptEnabled && view.settings.domStorageEnabled)
        manager.setHtml(view, "<p>book</p>")
        val page = shadowOf(view).lastLoadDataWithBaseURL
        assertEquals("https://localhost/" to "<p>book</p>", page.baseUrl to page.data)

        val bridge = shadowOf(view).getJavascriptInterface("IrbisNativeBridge")
        // The bridge is called by reflection, as page script would call it, and the string passed
        // in becomes the message data.
        bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, "hello")
        assertEquals("hello", lastMessage())
        manager.setInjectedJavaScript(view, "window.ready = true")
        // A finished page runs the injected script and then sends topLoadingFinish with the URL
        // and loading set to false.
        shadowOf(view).webViewClient.onPageFinished(view, "https://localhost/")
        assertEquals("window.ready = true", shadowOf(view).lastEvaluatedJavascript)
        assertEquals(Triple(7, "topLoadingFinish", mapOf("url" to "https://localhost/", "loading" to false)), events.last())
        // The component's direct events map topMessage to onMessage and topLoadingFinish to
        // onLoadEnd.
        assertEquals(
            mapOf("topMessage" to mapOf("registrationName" to "onMessage"), "topLoadingFinish" to mapOf("registrationName" to "onLoadEnd")),
            manager.getExportedCustomDirectEventTypeConstants(),
        )
    }

    @Test
    fun loadsOnlyWhatChanged() {
        manager.setHtml(view, "<p>book</p>")
        val first = shadowOf(view).lastLoadDataWithBaseURL
        manager.setHtml(view, "<p>book</p>")
        // Setting the same HTML again loads nothing, so the last load is still the very same
        // object.
        assertSame(first, shadowOf(view).lastLoadDataWithBaseURL)
        // Changing the base URL reloads the kept HTML under the new base.
        manager.setBaseUrl(view, "https://books.test/")
        val reloaded = shadowOf(view).lastLoadDataWithBaseURL
        assertEquals("https://books.test/" to "<p>book</p>", reloaded.baseUrl to reloaded.data)

        manager.setUrl(view, "https://books.test/read")
        assertEquals("https://books.test/read", shadowOf(view).lastLoadedUrl)
        // Script set after a URL load runs once the main looper runs, without waiting for
        // onPageFinished.
        manager.setInjectedJavaScript(view, "window.ready = true")
        ShadowLooper.idleMainLooper()
        assertEquals("window.ready = true", shadowOf(view).lastEvaluatedJavascript)
    }

    @Test
    fun passesConsoleLinesAndLoadErrors() {
        val chrome = shadowOf(view).webChromeClient
        // Console lines go out as a JSON string with type CONSOLE, message, source and line, with
        // the quotes in the message escaped.
        chrome.onConsoleMessage(ConsoleMessage("say \"hi\"", "page.js", 3, ConsoleMessage.MessageLevel.LOG))
        assertEquals("""{"type":"CONSOLE","message":"say \"hi\"","source":"page.js","line":3}""", lastMessage())

        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://books.test/missing")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed main-frame load goes out as WEBVIEW_ERROR, carrying the request URL and the
        // error's description.
        shadowOf(view).webViewClient.onReceivedError(view, request, error)
        assertEquals(
            """{"type":"WEBVIEW_ERROR","url":"https://books.test/missing","error":"net::ERR_NAME_NOT_RESOLVED"}""",
            lastMessage(),
        )
    }

    @Test
    fun grantsCameraAndMicrophoneToTheAppsOwnPageOnly() {
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val answers = mutableListOf<Any>()
        fun ask(origin: String) = shadowOf(view).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = asked
            override fun grant(resources: Array<String>) { answers.add(resources) }
            override fun deny() { answers += "denied" }
        })
        ask("https://localhost/")
        manager.setUrl(view, "https://elsewhere.test/")
        ask("https://elsewhere.test/")
        ShadowLooper.idleMainLooper()
        assertArrayEquals(asked, answers[0] as Array<*>)
        assertEquals("denied", answers[1])
    }
}
