/*
 * Provides a React Native view component backed by an Android WebView that shows inline HTML or a
 * URL and reports page activity to JavaScript. Three weak per-view caches link the props: the html
 * and baseUrl setters read each other's value so either may arrive first, and the page-finished
 * and permission callbacks read the script and base caches. Console output, load errors, load
 * completion and IrbisNativeBridge calls are all sent as events to the view's id under the names
 * exported at the end.
 */
package com.solterix.mobile

import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.util.WeakHashMap
import org.json.JSONObject

class IrbisWebViewManager : SimpleViewManager<WebView>() {

    override fun getName() = "IrbisNativeWebView"

    /**
     * Weak keys drop an entry once its WebView is collected, so no cache keeps a dropped view
     * alive.
     */
    private val htmlCache = WeakHashMap<WebView, String>()
    private val baseUrlCache = WeakHashMap<WebView, String>()
    private val injectedJavaScriptCache = WeakHashMap<WebView, String>()
    // The base URL of html set without a baseUrl prop, and so the origin of the app's own page.
    private val defaultBaseUrl = "https://localhost/"

    override fun createViewInstance(reactContext: ThemedReactContext): WebView {
        return WebView(reactContext).apply {
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            alpha = 0.99f
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
            
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                allowFileAccessFromFileURLs = true
                allowUniversalAccessFromFileURLs = true
                databaseEnabled = true
                mediaPlaybackRequiresUserGesture = false
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                setUseWideViewPort(true)
                setLoadWithOverviewMode(true)
            }

            webChromeClient = object : WebChromeClient() {
                override fun onPermissionRequest(request: PermissionRequest?) {
                    request ?: return
                    // Posted to the view's UI thread, so the check sees whatever base URL is
                    // cached when it runs.
                    this@apply.post {
                        try {
                            // Only the app's own page, at its base URL, gets the camera and microphone.
                            val appOrigin = Uri.parse(baseUrlCache[this@apply] ?: defaultBaseUrl)
                            // Scheme and authority must both match; under the default base only an
                            // https page on localhost passes, and an http page or another host is
                            // denied.
                            if (request.origin?.scheme != appOrigin.scheme || request.origin?.authority != appOrigin.authority) {
                                request.deny()
                                return@post
                            }
                            // All requested resources are granted at once.
                            request.grant(request.getResources())
                            Log.i("IrbisWebViewManager", "HTML5 camera/media permissions granted")
                        } catch (e: Exception) {
                            Log.e("IrbisWebViewManager", "Failed to grant HTML5 permissions", e)
                        }
                    }
                }

                override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                    Log.w("IrbisWebViewManager", "HTML5 PermissionRequest canceled by system")
                }

                override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                    val msg = consoleMessage?.message() ?: ""
                    val line = consoleMessage?.lineNumber() ?: 0
                    val source = consoleMessage?.sourceId() ?: ""

                    val escapedMsg = JSONObject.quote(msg.replace("\n", " "))
                    val payload = """{"type":"CONSOLE","message":$escapedMsg,"source":${JSONObject.quote(source)},"line":$line}"""

                    // Forward console output to JS as a message event
                    val eventMap = Arguments.createMap().apply { putString("data", payload) }
                    (this@apply.context as? ReactContext)?.let { reactCtx ->
                        reactCtx.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(this@apply.id, "topMessage", eventMap)
                    }

                    // Returning true marks the message handled, so the WebView does not log it as
                    // well.
                    return true
                }
            }

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Re-run after every load, since a script evaluated by the setter lives only
                    // as long as the page it ran in.
                    injectedJavaScriptCache[this@apply]?.let { if (it.isNotEmpty()) evaluateJavascript(it, null) }
                    val eventMap = Arguments.createMap().apply {
                        putString("url", url ?: "")
                        putBoolean("loading", false)
                    }
                    (this@apply.context as? ReactContext)?.let { reactCtx ->
                        reactCtx.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(this@apply.id, "topLoadingFinish", eventMap)
                    }
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    super.onReceivedError(view, request, error)
                    // A null request counts as main frame, so its error is always sent.
                    val isMainFrame = request?.isForMainFrame ?: true
                    val url = request?.url?.toString() ?: ""
                    // Subresource failures are reported only when the URL contains one of these
                    // substrings; other failed images or scripts stay silent.
                    if (isMainFrame || url.contains("emulatorjs") || url.contains("loader.js")) {
                        val errorDesc = error?.description?.toString() ?: "Unknown error"
                        val escapedDesc = errorDesc.replace("\"", "\\\"")
                        val payload = """{"type":"WEBVIEW_ERROR","url":"$url","error":"$escapedDesc"}"""
                        val eventMap = Arguments.createMap().apply { putString("data", payload) }
                        (this@apply.context as? ReactContext)?.let { reactCtx ->
                            reactCtx.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(this@apply.id, "topMessage", eventMap)
                        }
                    }
                }
            }

            // Page scripts call window.IrbisNativeBridge.postMessage; the string is passed on
            // unchanged as a topMessage event, the same event the console and error handlers send.
            addJavascriptInterface(object {
                @JavascriptInterface
                fun postMessage(message: String) {
                    val eventMap = Arguments.createMap().apply { putString("data", message) }
                    (this@apply.context as? ReactContext)?.let { reactCtx ->
                        reactCtx.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(this@apply.id, "topMessage", eventMap)
                    }
                }
            }, "IrbisNativeBridge")
        }
    }

    @ReactProp(name = "baseUrl")
    fun setBaseUrl(view: WebView, baseUrl: String?) {
        // Null or empty is ignored, keeping the previous base cached.
        if (baseUrl.isNullOrEmpty()) return
        val prevBase = baseUrlCache[view]
        baseUrlCache[view] = baseUrl
        val html = htmlCache[view]
        // Reloads only when html is cached and the base changed; if html comes later, setHtml
        // picks this base up.
        if (html != null && prevBase != baseUrl) {
            view.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl)
        }
    }

    @ReactProp(name = "html")
    fun setHtml(view: WebView, html: String?) {
        // Identical html returns early, so re-rendering does not reload the page and lose its
        // state; null keeps the current page.
        if (html == null || htmlCache[view] == html) return
        htmlCache[view] = html
        // Without a cached base the page loads under the default, and a later baseUrl prop reloads
        // it.
        val baseUrl = baseUrlCache[view] ?: defaultBaseUrl
        view.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", baseUrl)
    }

    @ReactProp(name = "injectedJavaScript")
    fun setInjectedJavaScript(view: WebView, js: String?) {
        // Cached before the empty check, so null or empty clears the script that page loads
        // re-run.
        injectedJavaScriptCache[view] = js
        if (js.isNullOrEmpty()) return
        // Runs on the UI thread in whatever page is current when the post executes.
        view.post {
            try {
                view.evaluateJavascript(js, null)
            } catch (e: Exception) {
                Log.e("IrbisWebViewManager", "Failed to evaluate JS", e)
            }
        }
    }

    @ReactProp(name = "url")
    fun setUrl(view: WebView, url: String?) {
        if (url != null) {
            // Loads every non-null url directly without touching the html or base caches.
            view.loadUrl(url)
        }
    }

    /**
     * Maps the native event names sent above to the onMessage and onLoadEnd props that React
     * components register.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> {
        return mutableMapOf(
            "topMessage" to mapOf("registrationName" to "onMessage"),
            "topLoadingFinish" to mapOf("registrationName" to "onLoadEnd")
        )
    }
}
