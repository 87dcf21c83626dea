// Stand-in for androidx.webkit: see WebViewFeature.kt.
package androidx.webkit

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView

/**
 * Web message listeners on top of WebView.addJavascriptInterface: the page calls
 * `<name>.postMessage(string)`; the listener hears it on the UI thread with the origin of the
 * page then shown, when that origin is one of the allowed origin rules.
 */
object WebViewCompat {
    fun interface WebMessageListener {
        fun onPostMessage(
            view: WebView,
            message: WebMessageCompat,
            sourceOrigin: Uri,
            isMainFrame: Boolean,
            replyProxy: JavaScriptReplyProxy,
        )
    }

    /** The object the page reaches under the listener's name. */
    class PageEndpoint internal constructor(
        private val webView: WebView,
        private val name: String,
        private val allowedOriginRules: Set<String>,
        private val listener: WebMessageListener,
    ) {
        @JavascriptInterface
        fun postMessage(message: String?) {
            webView.post {
                val page = Uri.parse(webView.url ?: return@post)
                val origin = "${page.scheme}://${page.host}" + if (page.port == -1) "" else ":${page.port}"
                // Only exact matches pass; the library also accepts wildcard rules such as "*" or
                // a "*." subdomain rule.
                if (origin !in allowedOriginRules) return@post
                // isMainFrame is always true and the origin is the shown page's, while the library
                // reports the frame that posted.
                listener.onPostMessage(
                    webView,
                    WebMessageCompat(message),
                    Uri.parse(origin),
                    true,
                    JavaScriptReplyProxy(webView, name),
                )
            }
        }
    }

    @JvmStatic
    fun addWebMessageListener(
        webView: WebView,
        jsObjectName: String,
        allowedOriginRules: Set<String>,
        listener: WebMessageListener,
    ) {
        webView.addJavascriptInterface(
            PageEndpoint(webView, jsObjectName, allowedOriginRules, listener),
            jsObjectName,
        )
    }

    @JvmStatic
    fun removeWebMessageListener(webView: WebView, jsObjectName: String) {
        webView.removeJavascriptInterface(jsObjectName)
    }
}
