// Stand-in for androidx.webkit: see WebViewFeature.kt.
package androidx.webkit

/** A message a page posted; the stand-in carries strings only. */
class WebMessageCompat(val data: String?) {
    /**
     * Always TYPE_STRING, unlike the library, which also has array-buffer messages.
     */
    val type: Int get() = TYPE_STRING

    companion object {
        const val TYPE_STRING = 0
    }
}
