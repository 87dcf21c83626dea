package com.h5.shell

import kotlinx.coroutines.delay

internal suspend fun MainActivity.retryWithBackoff(immediate: Boolean, safeResumeUrl: String) {
    if (!immediate) {
        delay(backoffMs)
    }
    // Doubles even when the wait was skipped, capped at 60 s. For example, 40_000 becomes 60_000.
    backoffMs = (backoffMs * 2).coerceAtMost(60_000)
    // Every bootstrap host becomes eligible again for this attempt.
    failedCommunityBootstrapHosts.clear()
    // Try the cached manifest first; only fall back to host selection when nothing newer was applied.
    val applied = applyLatestCachedManifestIfNewer()
    retryJob = null
    if (!applied) {
        selectHostAndLoad(safeResumeUrl)
    }
}
