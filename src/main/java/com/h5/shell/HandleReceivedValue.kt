/*
 * Finishes a host move after the capture script on the old host answers or the timeout fires. It
 * passes only the first call and only while the token and WebView still match. It keeps a pending
 * restore when the decoded snapshot is non-empty and continuation is allowed. It always ends by
 * handing the target to loadVerified.
 */
package com.h5.shell

import android.webkit.WebView
import android.util.Log
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.runtime.CrossOriginSessionPolicy
import kotlin.jvm.internal.Ref

/**
 * Continues a move to [origin] once the session capture on [tag] answered (or timed out with
 * null): the first answer only, and only while the navigation [token] is still current. The
 * captured session is kept for the destination when the manifest still allows it; then [path]
 * loads.
 */
internal fun handleReceivedValue(
    ref: Ref.BooleanRef,
    activity: MainActivity,
    manifest: DomainManifest,
    origin: String,
    path: String,
    token: String,
    webView: WebView,
    tag: String,
    allowed: Set<String>,
    value: String?,
) {
    // Both the script callback and the delayed null post call here with one shared flag. Whichever
    // comes first sets it, so a real answer that arrives after the timeout is ignored.
    if (ref.element) return
    ref.element = true
    if (token != activity.navigationToken.toString() || webView !== activity.webView) return
    val snapshot = CrossOriginSessionPolicy.decodeCaptureResult(value)
    activity.pendingRestore = MainActivity.PendingRestore(snapshot, allowed, origin).takeIf {
        !snapshot.isEmpty() &&
            CrossOriginSessionPolicy.isCaptureContinuationAllowed(manifest, activity.manifest, origin, path)
    }
    Log.i(MainActivity.TAG, "session from $tag ${if (activity.pendingRestore == null) "not carried" else "carried"} to $origin")
    activity.loadVerified(manifest, path, token)
}
