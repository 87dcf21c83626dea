/*
 * Tracks which main-frame navigation is trusted. Each pending or committed URL is bound to the
 * site key, the manifest version and the shell-or-community trust class that applied when it was
 * recorded. recordLoadRequested sets pending, onPageStarted promotes a passing start to committed,
 * and onPageFinished only refreshes a committed binding that still matches exactly.
 * onManifestReplacement keeps a set of community hosts dropped by newer manifests, and URLs on
 * those hosts lose trust unless the policy still classifies them as community. enterQuarantine
 * clears both bindings, so recordLoadRequested must run again before any start can become trusted.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest
import java.net.URI

/** Main-frame trust state machine binding navigations to the manifest that authorised them. */
class MainFrameTrustState {
    enum class StartDecision { TRUSTED, REVOKED, SAFE_BLANK }
    enum class TrustClass { SHELL, COMMUNITY }
    data class BoundTarget(
        val url: String,
        val siteKey: String,
        val manifestVersion: Int,
        val trustClass: TrustClass,
    )

    companion object {
        const val SAFE_BLANK_URL: String = "about:blank"
    }

    /**
     * Insertion-ordered set; retiredHosts hands out a copy, so callers cannot change it.
     */
    private val retiredCommunityHosts = linkedSetOf<String>()

    val retiredHosts: Set<String>
        get() = retiredCommunityHosts.toSet()

    var committed: BoundTarget? = null
        private set
    var pending: BoundTarget? = null
        private set
    var quarantined: Boolean = false
        private set

    fun onManifestReplacement(previous: DomainManifest?, accepted: DomainManifest) {
        val previousCommunityHosts = previous?.communityHosts.orEmpty()
            .mapNotNull(FailoverNavigation::normalizedManifestHost)
            .toSet()
        val acceptedCommunityHosts = accepted.communityHosts.orEmpty()
            .mapNotNull(FailoverNavigation::normalizedManifestHost)
            .toSet()
        // Example: previous {a, b}, accepted {b, c} first removes b and c, so re-listed hosts
        // regain trust, then adds a; a null previous manifest adds nothing.
        retiredCommunityHosts -= acceptedCommunityHosts
        retiredCommunityHosts += previousCommunityHosts - acceptedCommunityHosts
    }

    fun recordLoadRequested(url: String, manifest: DomainManifest, policy: NavigationPolicy) {
        // Only StayInShell or StayInCommunity yield a trust class; any other decision returns
        // early and leaves the existing pending binding untouched.
        val trustClass = policy.classifyMainFrame(url).trustClass() ?: return
        if (url.isRetiredCommunityUrl() && trustClass != TrustClass.COMMUNITY) return
        pending = BoundTarget(
            url = url,
            siteKey = manifest.siteKey,
            manifestVersion = manifest.version,
            trustClass = trustClass,
        )
    }

    fun onPageStarted(
        url: String?,
        manifest: DomainManifest?,
        policy: NavigationPolicy,
    ): StartDecision {
        // Null or blank starts leave every binding and the quarantine flag unchanged.
        if (url == null || url == SAFE_BLANK_URL) return StartDecision.SAFE_BLANK
        val decision = policy.classifyMainFrame(url)
        val trustClass = decision.trustClass()
        if (url.isRetiredCommunityUrl() && trustClass != TrustClass.COMMUNITY) return StartDecision.REVOKED
        // While quarantined, only the exact navigation recorded as pending may become trusted again.
        if (quarantined) {
            if (manifest == null) return StartDecision.REVOKED
            val active = pending ?: return StartDecision.REVOKED
            // All four fields must equal the pending binding; a different URL, site key, manifest
            // version or trust class keeps the quarantine.
            if (
                active.url != url ||
                active.siteKey != manifest.siteKey ||
                active.manifestVersion != manifest.version ||
                active.trustClass != trustClass
            ) return StartDecision.REVOKED
        }
        if (
            decision !is NavigationPolicy.Decision.StayInShell &&
            decision !is NavigationPolicy.Decision.StayInCommunity
        ) return StartDecision.REVOKED
        // A start without a manifest is revoked before pending is cleared, so the pending binding
        // survives for a later retry.
        val boundManifest = manifest ?: return StartDecision.REVOKED
        pending = null
        committed = BoundTarget(
            url = url,
            siteKey = boundManifest.siteKey,
            manifestVersion = boundManifest.version,
            trustClass = trustClass ?: return StartDecision.REVOKED,
        )
        // A trusted start is the only path that lifts quarantine.
        quarantined = false
        return StartDecision.TRUSTED
    }

    fun onPageFinished(url: String?, manifest: DomainManifest?, policy: NavigationPolicy) {
        if (url == null || manifest == null) return
        val decision = policy.classifyMainFrame(url)
        val trustClass = decision.trustClass() ?: return
        val active = committed ?: return
        // Finishes are ignored while quarantined, so only onPageStarted can restore trust.
        if (quarantined) return
        if (url.isRetiredCommunityUrl() && trustClass != TrustClass.COMMUNITY) return
        if (
            active.url != url ||
            active.siteKey != manifest.siteKey ||
            active.manifestVersion != manifest.version ||
            active.trustClass != trustClass
        ) return
        if (
            decision !is NavigationPolicy.Decision.StayInShell &&
            decision !is NavigationPolicy.Decision.StayInCommunity
        ) return
        pending = null
        // Every field already matched, so the new binding equals the old one and the net effect is
        // clearing pending.
        committed = BoundTarget(
            url = url,
            siteKey = manifest.siteKey,
            manifestVersion = manifest.version,
            trustClass = trustClass,
        )
    }

    fun requiresReselection(
        actualUrl: String?,
        trackedOriginHost: String?,
        previousPolicy: NavigationPolicy,
        acceptedPolicy: NavigationPolicy,
    ): Boolean {
        val bindings = listOfNotNull(pending, committed)
        // Any binding whose URL the accepted policy now classifies differently, including to no
        // trust class, forces reselection before the host-based check is consulted.
        val binaryTrustMoved = bindings.any { binding ->
            acceptedPolicy.classifyMainFrame(binding.url).trustClass() != binding.trustClass
        }
        return binaryTrustMoved || ForegroundManifestRefreshPolicy.requiresHostReselection(
            actualUrl,
            trackedOriginHost,
            previousPolicy,
            acceptedPolicy,
            pending?.url,
            committed?.url,
        )
    }

    fun enterQuarantine() {
        pending = null
        committed = null
        quarantined = true
    }

    fun canShowFullscreen(
        actualUrl: String?,
        manifest: DomainManifest?,
        policy: NavigationPolicy,
    ): Boolean {
        // Matching is by host, not by full URL, so other paths on the committed host still
        // qualify.
        if (quarantined || actualUrl == null || manifest == null) return false
        val active = committed ?: return false
        val trustClass = policy.classifyMainFrame(actualUrl).trustClass() ?: return false
        if (actualUrl.isRetiredCommunityUrl() && trustClass != TrustClass.COMMUNITY) return false
        return active.siteKey == manifest.siteKey &&
            active.manifestVersion == manifest.version &&
            active.trustClass == trustClass &&
            active.url.sameTrustedHost(actualUrl)
    }

    fun routeFullscreenRequest(
        isCurrentRenderer: Boolean,
        actualUrl: String?,
        manifest: DomainManifest?,
        policy: NavigationPolicy,
        onRejected: () -> Unit,
        onAccepted: () -> Unit,
    ): Boolean {
        // Exactly one callback runs per call; requests from any other renderer are always
        // rejected.
        if (isCurrentRenderer && canShowFullscreen(actualUrl, manifest, policy)) {
            onAccepted()
            return true
        }
        onRejected()
        return false
    }

    private fun NavigationPolicy.Decision.trustClass(): TrustClass? =
        when (this) {
            is NavigationPolicy.Decision.StayInShell -> TrustClass.SHELL
            is NavigationPolicy.Decision.StayInCommunity -> TrustClass.COMMUNITY
            else -> null
        }

    private fun String.isRetiredCommunityUrl(): Boolean =
        FailoverNavigation.trustedHost(this, retiredCommunityHosts) != null

    private fun String.sameTrustedHost(right: String): Boolean {
        val leftHost = standardHttpsHost(this)
        val rightHost = standardHttpsHost(right)
        return leftHost != null && leftHost == rightHost
    }

    private fun standardHttpsHost(url: String): String? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        val standardPort = uri.port == -1 || uri.port == 443
        return host.takeIf {
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.rawUserInfo == null &&
                standardPort
        }
    }
}
