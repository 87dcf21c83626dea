package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest

/**
 * 前景 manifest 刷新节奏与 host 重选判断。
 */
internal object ForegroundManifestRefreshPolicy {
    const val MIN_FETCH_INTERVAL_MS: Long = 30_000L

    /**
     * If the last fetch was at 100000 and now is 112000, this returns 18000; at 140000 it returns
     * 0. With no earlier fetch it returns 0.
     */
    fun delayBeforeNextFetch(nowMs: Long, lastFetchStartedAtMs: Long?): Long {
        val lastFetch = lastFetchStartedAtMs ?: return 0L
        // If the clock went backwards, the full interval is waited.
        if (nowMs < lastFetch) return MIN_FETCH_INTERVAL_MS
        return (MIN_FETCH_INTERVAL_MS - (nowMs - lastFetch)).coerceAtLeast(0L)
    }

    /**
     * 任一候选 URL 的 shell / community 判定被新 policy 撤销时需要重选；
     * 任一候选 URL 在旧 policy 下仍受信时保持当前 host；
     * 否则按 tracked origin 在新 policy 下是否仍留在 shell 决定。
     */
    fun requiresHostReselection(
        loadedDocumentUrl: String?,
        trackedOriginHost: String?,
        previousPolicy: NavigationPolicy,
        acceptedPolicy: NavigationPolicy,
        pendingMainFrameUrl: String? = null,
        committedMainFrameUrl: String? = null,
    ): Boolean {
        // Null URLs are dropped and duplicates are classified only once.
        val candidateUrls = listOfNotNull(
            loadedDocumentUrl,
            pendingMainFrameUrl,
            committedMainFrameUrl,
        ).distinct()

        // Revocation is checked for every candidate before the trust check. Otherwise a URL
        // trusted under the old policy would return false even though the new policy withdrew it.
        candidateUrls.forEach { url ->
            if (transitionWasRevoked(url, previousPolicy, acceptedPolicy)) return true
        }

        val loadedDocumentInShell = candidateUrls.any { url ->
            isTrustedInShell(previousPolicy.classifyMainFrame(url))
        }
        if (loadedDocumentInShell) return false

        // A missing or unnormalizable tracked host leads to false, not reselection.
        val trustedTrackedOrigin =
            trackedOriginHost
                ?.let(FailoverNavigation::normalizedManifestHost)
                ?.let { "https://$it/" }
        return if (trustedTrackedOrigin != null) {
            acceptedPolicy.classifyMainFrame(trustedTrackedOrigin) !is NavigationPolicy.Decision.StayInShell
        } else {
            false
        }
    }

    /**
     * 返回当前 manifest 仍信任的 tracked origin；不可信任时返回 `null`。
     */
    fun trustedTrackedOriginOrNull(
        trackedOriginHost: String?,
        acceptedPolicy: NavigationPolicy,
    ): String? {
        // A null or invalid host, or one the accepted policy no longer keeps in the shell, yields
        // null.
        val host = trackedOriginHost
            ?.let(FailoverNavigation::normalizedManifestHost)
            ?.takeIf { normalized ->
                acceptedPolicy.classifyMainFrame("https://$normalized/") is NavigationPolicy.Decision.StayInShell
            }
        return host
    }

    /**
     * A null host is false, so only a given but untrusted host triggers reselection.
     */
    fun trackedOriginRequiresReselection(
        trackedOriginHost: String?,
        acceptedPolicy: NavigationPolicy,
    ): Boolean =
        trackedOriginHost != null &&
            trustedTrackedOriginOrNull(trackedOriginHost, acceptedPolicy) == null

    /**
     * 从 manifest entries 中剔除 host 属于 community host（含已退役的 community host）的条目。
     */
    fun trackedOriginManifest(
        manifest: DomainManifest,
        retiredCommunityHosts: Collection<String> = emptySet(),
    ): DomainManifest {
        // Both sides are normalized, so " Forum.Example" matches "forum.example". An entry whose
        // host fails normalization maps to null and is kept.
        val communityHosts = (manifest.communityHosts.orEmpty() + retiredCommunityHosts)
            .mapNotNullTo(mutableSetOf(), FailoverNavigation::normalizedManifestHost)
        return manifest.copy(
            entries = manifest.entries.filter { entry ->
                FailoverNavigation.normalizedManifestHost(entry.host) !in communityHosts
            },
        )
    }

    /**
     * Only shell and community classifications can be revoked, and moving from shell to community
     * counts as revoked.
     */
    private fun transitionWasRevoked(
        url: String,
        previousPolicy: NavigationPolicy,
        acceptedPolicy: NavigationPolicy,
    ): Boolean =
        when (previousPolicy.classifyMainFrame(url)) {
            is NavigationPolicy.Decision.StayInCommunity ->
                acceptedPolicy.classifyMainFrame(url) !is NavigationPolicy.Decision.StayInCommunity
            is NavigationPolicy.Decision.StayInShell ->
                acceptedPolicy.classifyMainFrame(url) !is NavigationPolicy.Decision.StayInShell
            else -> false
        }

    /**
     * Community URLs also count as trusted here, which keeps the current host.
     */
    private fun isTrustedInShell(decision: NavigationPolicy.Decision): Boolean =
        decision is NavigationPolicy.Decision.StayInShell ||
            decision is NavigationPolicy.Decision.StayInCommunity
}
