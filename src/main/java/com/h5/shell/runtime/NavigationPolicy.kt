/*
 * Sorts URLs from the web shell into four decisions: stay in the shell, stay in the community
 * area, open externally, or consume. Only https URLs on a normalized trusted host stay inside.
 * Other http or https URLs open externally, and any other scheme or empty input is consumed. New
 * windows never stay inside.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry

class NavigationPolicy(
    manifestHosts: Collection<String>,
    communityHosts: Collection<String> = emptyList(),
) {
    companion object {
        fun fromTrustedManifest(manifest: DomainManifest): NavigationPolicy {
            val candidateHosts = manifest.entries
                .filter(DomainProber::isNavigationCandidate)
                .map(DomainManifestEntry::host)
            return NavigationPolicy(
                manifestHosts = candidateHosts,
                communityHosts = manifest.communityHosts ?: emptyList(),
            )
        }
    }

    /**
     * Hosts that fail normalization are dropped, and a community host is removed from the manifest
     * set so it is classified only as community.
     */
    private val trustedCommunityHosts: Set<String> = communityHosts
        .mapNotNull(FailoverNavigation::normalizedManifestHost)
        .toSet()

    private val hosts: Set<String> = manifestHosts
        .mapNotNull(FailoverNavigation::normalizedManifestHost)
        .filterNot { it in trustedCommunityHosts }
        .toSet()

    fun classifyMainFrame(url: String?): Decision {
        val value = url?.trim().orEmpty()
        if (value.isEmpty()) return Decision.Consume
        val scheme = schemeOf(value) ?: return Decision.Consume
        // Schemes such as "mailto" or "javascript" are consumed, not opened externally.
        if (scheme != "http" && scheme != "https") return Decision.Consume
        if (
            scheme == "https" &&
            FailoverNavigation.trustedHost(value, trustedCommunityHosts) != null
        ) return Decision.StayInCommunity
        if (scheme == "https" && FailoverNavigation.trustedHost(value, hosts) != null) {
            return Decision.StayInShell
        }
        return Decision.OpenExternal(value)
    }

    /**
     * A new window aimed at an in-app host opens externally with the trimmed URL.
     */
    fun classifyNewWindow(url: String?): Decision = when (val decision = classifyMainFrame(url)) {
        Decision.StayInShell,
        Decision.StayInCommunity,
        -> Decision.OpenExternal(url.orEmpty().trim())
        Decision.Consume,
        is Decision.OpenExternal,
        -> decision
    }

    private fun schemeOf(url: String): String? {
        val colon = url.indexOf(':')
        // "/path" (no colon) and ":x" (leading colon) yield no scheme; lowercasing lets "HTTPS"
        // match.
        if (colon <= 0) return null
        val scheme = url.substring(0, colon).lowercase()
        if (!scheme[0].isLetter()) return null
        val validTail = scheme.all { it.isLetterOrDigit() || it == '+' || it == '-' || it == '.' }
        return scheme.takeIf { validTail }
    }

    sealed interface Decision {
        data object StayInShell : Decision
        data object StayInCommunity : Decision
        data class OpenExternal(val url: String) : Decision
        data object Consume : Decision
    }
}
