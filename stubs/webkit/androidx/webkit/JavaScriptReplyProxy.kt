// Stand-in for androidx.webkit: see WebViewFeature.kt.
package androidx.webkit

import android.webkit.WebView
import org.json.JSONObject

/**
 * Answers the page that posted a message: the reply reaches the page's `<name>Reply` function
 * through evaluateJavascript.
 */
class JavaScriptReplyProxy internal constructor(
    private val webView: WebView,
    private val name: String,
) {
    /**
     * The library delivers replies to the injected object's onmessage, not to a <name>Reply
     * function.
     */
    fun postMessage(message: String) {
        webView.evaluateJavascript(
            "(window.${name}Reply || function(){})(${JSONObject.quote(message)});",
            null,
        )
    }
}
