// Stand-in for the WebView engine under Robolectric (the host's part): it takes the loads the
// shell asked its WebView for, fetches them from the stand-in site, and calls the WebViewClient
// the way an engine does; it answers the shell's session scripts from a per-origin localStorage.
package com.h5.shell.host

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.h5.shell.MainActivity
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers

class Engine(private val activity: MainActivity) {
    /** Every URL the shell asked the WebView to load, in order. */
    val loads = mutableListOf<String>()

    /** Every script the shell evaluated, in order. */
    val scripts = mutableListOf<String>()

    /** Status each load got (-1: nothing listened; 0: the shell blocked it). */
    val outcomes = mutableListOf<Int>()

    /** localStorage by origin, as pages on it left it. */
    val storage = mutableMapOf<String, MutableMap<String, String>>()

    /** The shell's recovery overlay, drawn over its WebView. */
    val overlay: View
        get() = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1)

    private val view: WebView get() = activity.webView
    private val shadow: ShadowWebView get() = shadowOf(view)

    /** Runs the main looper and serves loads until the shell is idle (and [until] holds) or [timeoutMs] passes. */
    fun settle(timeoutMs: Long = 10_000, until: () -> Boolean = { true }): Engine {
        val deadline = System.currentTimeMillis() + timeoutMs
        var quiet = 0
        while (System.currentTimeMillis() < deadline && !(quiet >= 5 && until())) {
            shadowOf(Looper.getMainLooper()).idle()
            if (serveScript() || serveLoad()) quiet = 0 else {
                quiet++
                Thread.sleep(20)
            }
        }
        return this
    }

    /** Lets [millis] of the shell's clock pass, then settles. */
    fun advance(millis: Long): Engine {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        return settle()
    }

    private fun serveLoad(): Boolean {
        val url = shadow.lastLoadedUrl ?: return false
        ReflectionHelpers.setField(shadow, "lastUrl", null)
        loads += url
        val client = shadow.webViewClient
        if (url == "about:blank") {
            client.onPageStarted(view, url, null)
            client.onPageFinished(view, url)
            outcomes += 200
            return true
        }
        val request = Request(url)
        // An intercepted load is counted as blocked (0) and gets no page callbacks, whereas a
        // WebView shows the returned response as the page.
        if (client.shouldInterceptRequest(view, request) != null) {
            outcomes += 0
            return true
        }
        val status = fetch(url)
        outcomes += status
        if (status < 0) {
            client.onReceivedError(view, request, object : WebResourceError() {
                // Every fetch failure is reported as ERROR_CONNECT, where a WebView reports
                // timeouts, lookup failures and TLS failures under their own codes.
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_CONNECT
                override fun getDescription() = "connection refused"
            })
            return true
        }
        client.onPageStarted(view, url, null)
        if (status >= 400) client.onReceivedHttpError(view, request, WebResourceResponse("text/plain", "utf-8", status, "error", null, null))
        shadow.pushEntryToHistory(url)
        client.onPageFinished(view, url)
        return true
    }

    /** Answers the last evaluated script: a session capture with the origin's stored values, others with true. */
    private fun serveScript(): Boolean {
        val callback = shadow.lastEvaluatedJavascriptCallback ?: return false
        val script = shadow.lastEvaluatedJavascript
        ReflectionHelpers.setField(shadow, "lastEvaluatedJavascriptCallback", null)
        scripts += script
        val origin = Uri.parse(view.url ?: "").let { "${it.scheme}://${it.host}" }
        // No script is run: a capture gets the stored values and anything else gets "true", where
        // a WebView returns what the script evaluates to.
        val answer = if ("JSON.stringify(result)" in script) {
            val stored = storage[origin].orEmpty().filterKeys { "\"$it\"" in script }
            JsonPrimitive(JsonObject(stored.mapValues { JsonPrimitive(it.value) }).toString()).toString()
        } else {
            "true"
        }
        callback.onReceiveValue(answer)
        return true
    }

    private fun fetch(url: String): Int = runCatching {
        (URL(url).openConnection() as HttpURLConnection).run {
            connectTimeout = 3_000
            readTimeout = 3_000
            // Redirects are not followed, so a 3xx counts as a finished page, whereas a WebView
            // follows the Location.
            instanceFollowRedirects = false
            responseCode.also { disconnect() }
        }
    }.getOrDefault(-1)

    /** A main-frame GET, as the engine hands it to the client. */
    class Request(private val url: String) : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
