/*
 * Runs a WebView file-chooser request for images from start to finish. show() checks the page and
 * accepted types, records a pending request in CommunityImageChooserState, then launches a system
 * document picker from a coroutine. result() takes the picker's answer, runs quick shape checks
 * and then reads each chosen item on Dispatchers.IO under a 15 second timeout, before passing the
 * URIs or null back through the state. The validating flag and activeRead signal are shared by
 * both paths, and cancel() stops whichever read is in flight.
 */
package com.h5.shell.runtime

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CancellationSignal
import android.os.Process
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CommunityImageChooser(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val currentPage: () -> CommunityImageChooserPolicy.Page?,
    initialRequestCode: Int,
    private val withTrustedPage: suspend ((CommunityImageChooserPolicy.Page) -> Unit) -> Unit,
) {
    /**
     * Holds the pending request and hands out request codes, starting from initialRequestCode.
     */
    private val state = CommunityImageChooserState<Array<Uri>>(initialRequestCode)
    private var activeRead: CancellationSignal? = null
    /**
     * True while result() is reading content; show() refuses new requests until the finally block
     * clears it.
     */
    private var validating = false
    private var acceptedTypes = emptySet<String>()
    private var multiple = false

    val nextRequestCode
        get() = state.nextRequestCode

    /**
     * Always returns true. A refused request still gets a null callback, so the WebView is never
     * left waiting for a value.
     */
    fun show(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        val initialPage = currentPage()
        val requestedTypes = CommunityImageChooserPolicy.acceptedTypes(params.acceptTypes, params.mode, params.isCaptureEnabled)
        if (
            initialPage == null ||
            requestedTypes == null ||
            validating ||
            !activity.hasWindowFocus()
        ) {
            callback.onReceiveValue(null)
            return true
        }
        // A null from begin ends the call here without touching the callback or the shared fields.
        val request = state.begin(initialPage) { value -> callback.onReceiveValue(value) } ?: return true
        acceptedTypes = requestedTypes
        multiple = params.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        scope.launch {
            try {
                withTrustedPage { page ->
                    if (state.pending?.code != request.code) return@withTrustedPage
                    // The page must be the same one that asked, or the request ends with null.
                    if (page != request.page) {
                        state.finish(request.code, null, null)
                        return@withTrustedPage
                    }
                    val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                        addCategory(Intent.CATEGORY_OPENABLE)
                        type = "image/*"
                        putExtra(Intent.EXTRA_MIME_TYPES, requestedTypes.toTypedArray())
                        putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // MATCH_DEFAULT_ONLY keeps to activities that accept an implicit intent with
                    // the default category.
                    val target = activity.packageManager
                        .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
                        ?.activityInfo
                    // Only hand the request to a picker that belongs to a system app.
                    if (target == null || (target.applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0) {
                        state.finish(request.code, null, null)
                        return@withTrustedPage
                    }
                    // Pins the intent to the resolved component, so the picker that was checked is
                    // the one that starts.
                    intent.component = ComponentName(target.packageName, target.name)
                    activity.startActivityForResult(intent, request.code)
                }
            } catch (exception: Exception) {
                state.finish(request.code, null, null)
                // Cancellation is rethrown after the request is finished, so the coroutine still
                // cancels normally.
                if (exception is CancellationException) throw exception
            }
        }
        return true
    }

    /**
     * Returns false only for codes this chooser does not own, so other result handlers can take
     * them.
     */
    fun result(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (!state.owns(requestCode)) return false
        val pending = state.claimResult(requestCode) ?: return true
        if (resultCode != Activity.RESULT_OK || data == null) {
            state.finish(requestCode, null, null)
            return true
        }
        val clip = data.clipData
        val uris = when {
            clip != null -> {
                // More than 9 items yields an empty list. The count check below then rejects it,
                // because for example 10 != 0.
                if (clip.itemCount > 9) {
                    emptyList()
                } else {
                    (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
                }
            }

            data.data != null -> listOf(data.data!!)

            else -> emptyList()
        }
        // A clip item with no URI shrinks the list, so the size comparison catches it too. The
        // picker must also have granted read permission on the result intent.
        if (
            !CommunityImageChooserPolicy.validSelection(uris.map(Uri::toString), multiple) ||
            clip != null && clip.itemCount != uris.size ||
            data.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION == 0
        ) {
            state.finish(requestCode, null, null)
            return true
        }
        // Keeps the types in force when the result arrived, because show() can overwrite the
        // field.
        val allowedTypes = acceptedTypes
        val signal = CancellationSignal()
        activeRead = signal
        validating = true
        scope.launch {
            // After 15 seconds this cancels the read and ends the request with null. The later
            // isCanceled check then keeps the URIs from being passed on.
            val timeout = launch {
                delay(15_000L)
                signal.cancel()
                state.finish(pending.code, null, null)
            }
            try {
                val valid = withContext(Dispatchers.IO) {
                    // all() stops at the first item that fails, so later items are not opened.
                    uris.all { uri ->
                        signal.throwIfCanceled()
                        // The content must come from another app's provider that granted us read access.
                        val provider = activity.packageManager
                            .resolveContentProvider(uri.authority.orEmpty(), 0)
                            ?.takeIf { it.applicationInfo.uid != Process.myUid() }
                            ?: return@all false
                        // Checks that this process actually holds the read grant on the URI.
                        if (
                            activity.checkUriPermission(
                                uri,
                                Process.myPid(),
                                Process.myUid(),
                                Intent.FLAG_GRANT_READ_URI_PERMISSION,
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {
                            return@all false
                        }
                        // The signal lets the timeout or cancel() abort the open. A null
                        // descriptor compares unequal to true, so that item fails.
                        activity.contentResolver.openAssetFileDescriptor(uri, "r", signal)?.use { descriptor ->
                            val size = if (descriptor.length >= 0) {
                                // A negative length means the size is unknown, so the file's stat
                                // size is used instead.
                                descriptor.length
                            } else {
                                descriptor.parcelFileDescriptor.statSize
                            }
                            CommunityImageChooserPolicy.validMetadata(
                                activity.contentResolver.getType(uri),
                                size,
                                allowedTypes,
                            )
                        } == true
                    }
                }
                withTrustedPage { page ->
                    state.finish(
                        pending.code,
                        page,
                        if (valid && !signal.isCanceled) uris.toTypedArray() else null,
                    )
                }
            } catch (exception: Exception) {
                state.finish(pending.code, null, null)
                if (exception is CancellationException) throw exception
            } finally {
                // Stops the timer and the signal whatever the outcome. activeRead is cleared only
                // if no newer read has replaced it.
                timeout.cancel()
                signal.cancel()
                validating = false
                if (activeRead === signal) activeRead = null
            }
        }
        return true
    }

    /**
     * Stops any content read in progress and then clears the pending request through the state.
     */
    fun cancel() {
        activeRead?.cancel()
        activeRead = null
        state.cancel()
    }
}
