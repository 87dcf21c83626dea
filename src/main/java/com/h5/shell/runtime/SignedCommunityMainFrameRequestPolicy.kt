/*
 * Decides whether main-frame requests in the COMMUNITY_SIGNED realm may go ahead, as a pure state
 * machine over immutable snapshots. A native load grants a pending permit for one exact HTTPS
 * target. Consuming that permit moves it to in-flight, and a started navigation commits its host
 * and drops both permits. Each transition first checks the renderer generation and parses the URL,
 * returning null on mismatch or a non-standard target so the caller keeps its previous state.
 * Clearing drops the permits but never touches the committed host.
 */
package com.h5.shell.runtime

import java.net.URI

internal object SignedCommunityMainFrameRequestPolicy {
    /**
     * ALLOW_PENDING means an unexpired exact pending permit matched. NOT_APPLICABLE covers other
     * realms and subframes.
     */
    enum class Decision { NOT_APPLICABLE, ALLOW_COMMITTED, ALLOW_PENDING, BLOCK }

    /**
     * Deadlines are inclusive elapsed-realtime values, so a permit granted at 5_000 is still valid
     * at 15_000 and expires at 15_001.
     */
    private const val NATIVE_PERMIT_LIFETIME_MS = 10_000L

    /**
     * With no committed host, only about:blank or a permitted target can load.
     */
    fun initial(rendererGeneration: Long): SignedCommunityMainFrameNetworkState =
        SignedCommunityMainFrameNetworkState(rendererGeneration = rendererGeneration)

    fun permitNativeLoad(
        state: SignedCommunityMainFrameNetworkState,
        rendererGeneration: Long,
        targetUrl: String,
        nowElapsedRealtimeMs: Long,
    ): SignedCommunityMainFrameNetworkState? {
        // An unparseable or non-standard URL returns null before the generation check, so the
        // caller's state is left unchanged.
        val target = standardHttpsTarget(targetUrl) ?: return null
        if (state.rendererGeneration != rendererGeneration) return null
        // A new grant replaces any existing pending permit and also drops the in-flight one.
        return state.copy(
            pendingNativeTarget = target,
            pendingExpiresAtElapsedRealtimeMs = nowElapsedRealtimeMs + NATIVE_PERMIT_LIFETIME_MS,
            inFlightNativeTarget = null,
            inFlightExpiresAtElapsedRealtimeMs = null,
        )
    }

    fun requestDecision(
        realm: ShellRealm,
        state: SignedCommunityMainFrameNetworkState,
        rendererGeneration: Long,
        isForMainFrame: Boolean,
        method: String?,
        targetUrl: String?,
        nowElapsedRealtimeMs: Long,
    ): Decision {
        if (realm != ShellRealm.COMMUNITY_SIGNED || !isForMainFrame) return Decision.NOT_APPLICABLE
        // This check runs before the method check, so about:blank is allowed whatever the method
        // is.
        if (targetUrl == "about:blank") return Decision.ALLOW_COMMITTED
        // A null method fails this comparison and is blocked.
        if (!method.equals("GET", ignoreCase = true)) return Decision.BLOCK
        val target = targetUrl?.let { standardHttpsTarget(it) } ?: return Decision.BLOCK
        if (state.rendererGeneration != rendererGeneration) return Decision.BLOCK
        return when {
            // A pending match needs the same host and path+query. A missing deadline compares
            // against Long.MIN_VALUE, so in practice it never matches. The pending check runs
            // first, so an exact permitted target reports ALLOW_PENDING even when it is on the
            // committed host.
            target == state.pendingNativeTarget && nowElapsedRealtimeMs <= (state.pendingExpiresAtElapsedRealtimeMs ?: Long.MIN_VALUE) ->
                Decision.ALLOW_PENDING
            target.host == state.committedHost -> Decision.ALLOW_COMMITTED
            else -> Decision.BLOCK
        }
    }

    fun consumePendingPermit(
        state: SignedCommunityMainFrameNetworkState,
        rendererGeneration: Long,
        targetUrl: String?,
        nowElapsedRealtimeMs: Long,
    ): SignedCommunityMainFrameNetworkState? {
        // Reusing requestDecision with a fixed realm and GET means a permit is consumed only on an
        // unexpired exact pending match.
        if (
            requestDecision(
                ShellRealm.COMMUNITY_SIGNED,
                state,
                rendererGeneration,
                isForMainFrame = true,
                method = "GET",
                targetUrl = targetUrl,
                nowElapsedRealtimeMs = nowElapsedRealtimeMs,
            ) != Decision.ALLOW_PENDING
        ) {
            return null
        }
        // The in-flight permit keeps the original deadline, so consuming it does not extend its
        // lifetime.
        return state.copy(
            pendingNativeTarget = null,
            pendingExpiresAtElapsedRealtimeMs = null,
            inFlightNativeTarget = state.pendingNativeTarget,
            inFlightExpiresAtElapsedRealtimeMs = state.pendingExpiresAtElapsedRealtimeMs,
        )
    }

    /**
     * The committed host and the renderer generation survive the clear.
     */
    fun clearPendingPermit(
        state: SignedCommunityMainFrameNetworkState,
    ): SignedCommunityMainFrameNetworkState = state.copy(
        pendingNativeTarget = null,
        pendingExpiresAtElapsedRealtimeMs = null,
        inFlightNativeTarget = null,
        inFlightExpiresAtElapsedRealtimeMs = null,
    )

    fun clearOutstandingForTerminalRequest(
        state: SignedCommunityMainFrameNetworkState,
        rendererGeneration: Long,
        targetUrl: String?,
    ): SignedCommunityMainFrameNetworkState? {
        if (state.rendererGeneration != rendererGeneration) return null
        val target = targetUrl?.let(::standardHttpsTarget) ?: return null
        // The pending permit must match exactly, but the in-flight one matches by host alone and
        // without any expiry check. A null result means there was nothing to clear.
        return if (
            target == state.pendingNativeTarget ||
            target.host == state.inFlightNativeTarget?.host
        ) {
            clearPendingPermit(state)
        } else {
            null
        }
    }

    fun admitsHostForInRendererNavigation(
        state: SignedCommunityMainFrameNetworkState,
        rendererGeneration: Long,
        targetHost: String,
        nowElapsedRealtimeMs: Long,
    ): Boolean {
        if (state.rendererGeneration != rendererGeneration) return false
        // Unlike requestDecision, this accepts a pending permit by host alone, ignoring the path.
        val host = FailoverNavigation.normalizedManifestHost(targetHost) ?: return false
        if (host == state.committedHost) return true
        if (
            host == state.inFlightNativeTarget?.host &&
            nowElapsedRealtimeMs <= (state.inFlightExpiresAtElapsedRealtimeMs ?: Long.MIN_VALUE)
        ) {
            return true
        }
        return host == state.pendingNativeTarget?.host &&
            nowElapsedRealtimeMs <= (state.pendingExpiresAtElapsedRealtimeMs ?: Long.MIN_VALUE)
    }

    fun commitStartedNavigation(
        state: SignedCommunityMainFrameNetworkState,
        rendererGeneration: Long,
        targetUrl: String?,
        nowElapsedRealtimeMs: Long,
    ): SignedCommunityMainFrameNetworkState? {
        val target = targetUrl?.let { standardHttpsTarget(it) } ?: return null
        if (state.rendererGeneration != rendererGeneration) return null
        // The pending permit must match the exact target.
        val startedExactPendingPermit =
            target == state.pendingNativeTarget &&
            nowElapsedRealtimeMs <= (state.pendingExpiresAtElapsedRealtimeMs ?: Long.MIN_VALUE)
        // In-flight permits match on host only, so redirects within the host still count.
        val startedExactInFlightPermit =
            target.host == state.inFlightNativeTarget?.host &&
            nowElapsedRealtimeMs <= (state.inFlightExpiresAtElapsedRealtimeMs ?: Long.MIN_VALUE)
        return when {
            // Reaching the committed host alone only restates committedHost and keeps the permits.
            // Using a permit commits its host and clears both permits. For example, with committed
            // a.com and pending b.com/x, starting b.com/x in time commits b.com.
            target.host == state.committedHost || startedExactInFlightPermit || startedExactPendingPermit ->
                if (startedExactInFlightPermit || startedExactPendingPermit) {
                    state.copy(
                        committedHost = target.host,
                        pendingNativeTarget = null,
                        pendingExpiresAtElapsedRealtimeMs = null,
                        inFlightNativeTarget = null,
                        inFlightExpiresAtElapsedRealtimeMs = null,
                    )
                } else {
                    state.copy(committedHost = target.host)
                }
            else -> null
        }
    }

    private fun standardHttpsTarget(raw: String): SignedCommunityNetworkTarget? {
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        if (
            !uri.scheme.equals("https", ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.port !in setOf(-1, 443)
        ) {
            return null
        }
        val path = uri.rawPath?.takeIf(String::isNotEmpty) ?: "/"
        return SignedCommunityNetworkTarget(
            host = host,
            pathAndQuery = uri.rawQuery?.let { "$path?$it" } ?: path,
        )
    }
}
