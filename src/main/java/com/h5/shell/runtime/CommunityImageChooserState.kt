/*
 * Tracks at most one pending chooser request at a time. begin reserves the next code and stores
 * the request, the result handler takes it once through claimResult, and finish or cancel clears
 * it and runs its callback. Codes only increase from 0x4100, and a request can start only while
 * the next code is at most 0x7fff.
 */
package com.h5.shell.runtime

/**
 * One-shot state for the community chooser. Request-code reservation is
 * monotonic, bounded, and not reclaimed after a normal completion.
 */
class CommunityImageChooserState<T : Any>(
    initialCode: Int = 0x4100,
) {
    data class Request<T : Any>(
        val code: Int,
        val page: CommunityImageChooserPolicy.Page,
        val callback: (T?) -> Unit,
    )

    /**
     * An initial code outside 0x4100..0x8000, such as 0x9000, becomes 0x8000, which begin treats
     * as exhausted.
     */
    private var nextCode = initialCode.takeIf { it in 0x4100..0x8000 } ?: 0x8000
    private var claimedResultCode: Int? = null
    var pending: Request<T>? = null
        private set

    val nextRequestCode: Int
        get() = nextCode

    fun begin(page: CommunityImageChooserPolicy.Page, callback: (T?) -> Unit): Request<T>? {
        // A refused request still gets a null callback, so the caller is not left waiting.
        if (pending != null || nextCode > 0x7fff) {
            callback(null)
            return null
        }
        pending = Request(nextCode++, page, callback)
        return pending
    }

    /** A result code is handed out at most once for the pending request. */
    fun claimResult(code: Int): Request<T>? {
        val current = pending ?: return null
        // claimedResultCode blocks a second claim of the same code until finish or cancel clears
        // it.
        if (current.code != code || claimedResultCode == code) return null
        claimedResultCode = code
        return current
    }

    fun finish(code: Int, page: CommunityImageChooserPolicy.Page?, value: T?) {
        val current = pending ?: return
        if (current.code != code) return
        pending = null
        claimedResultCode = null
        // State is cleared before the callback runs. The value is delivered only when the page
        // equals the request's page across all four fields, and otherwise the callback gets null.
        current.callback(value.takeIf { page == current.page })
    }

    fun cancel() {
        val current = pending ?: return
        pending = null
        claimedResultCode = null
        current.callback(null)
    }

    /**
     * nextCode never decreases, so codes from finished requests still count as owned.
     */
    fun owns(code: Int): Boolean = code in 0x4100 until nextCode
}
