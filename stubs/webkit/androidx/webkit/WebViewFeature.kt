// Stand-in for androidx.webkit (only 1.4.0 is served, and it lacks WebMessageCompat.getType()):
// the members CommunityAppAuthBridge calls, no more.
package androidx.webkit

/** Feature query of the stand-in: the web message listener is what it provides. */
object WebViewFeature {
    const val WEB_MESSAGE_LISTENER = "WEB_MESSAGE_LISTENER"

    /**
     * Only WEB_MESSAGE_LISTENER is true; the library checks each feature against the installed
     * WebView.
     */
    @JvmStatic
    fun isFeatureSupported(feature: String): Boolean = feature == WEB_MESSAGE_LISTENER
}
