/*
 * Holds the stateless per-realm rules for how a shell treats domain manifests, each a pure
 * function of realm and manifest. The site realm accepts any factory manifest. Both community
 * realms require the community trust id, no community hosts, and only origin-kind navigation
 * entries.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry

object ShellRealmPolicy {
    const val COMMUNITY_TRUST_ID = "community"

    fun isStandaloneCommunity(realm: ShellRealm): Boolean =
        realm == ShellRealm.COMMUNITY_STATIC || realm == ShellRealm.COMMUNITY_SIGNED

    fun supportsRemoteManifestRefresh(realm: ShellRealm): Boolean =
        realm == ShellRealm.SITE_DYNAMIC || realm == ShellRealm.COMMUNITY_SIGNED

    fun acceptsFactoryManifest(realm: ShellRealm, manifest: DomainManifest): Boolean {
        val navigationEntries = manifest.entries.filter(DomainProber::isNavigationCandidate)
        return when (realm) {
            ShellRealm.SITE_DYNAMIC -> true
            // The check ?.isEmpty() != false holds for both null and empty lists, so a static
            // community manifest may carry neither community hosts nor rally entries.
            ShellRealm.COMMUNITY_STATIC ->
                manifest.siteKey == COMMUNITY_TRUST_ID &&
                    (manifest.communityHosts?.isEmpty() != false) &&
                    (manifest.rally?.isEmpty() != false) &&
                    navigationEntries.isNotEmpty() &&
                    navigationEntries.all { DomainProber.kindOf(it) == DomainProber.Kind.ORIGIN }
            // Signed manifests may carry rally entries but no shell block. They need two
            // navigation origins or a non-empty rally list, so one origin with no rally is
            // rejected.
            ShellRealm.COMMUNITY_SIGNED ->
                manifest.siteKey == COMMUNITY_TRUST_ID &&
                    (manifest.communityHosts?.isEmpty() != false) &&
                    manifest.shell == null &&
                    navigationEntries.isNotEmpty() &&
                    navigationEntries.all { DomainProber.kindOf(it) == DomainProber.Kind.ORIGIN } &&
                    (navigationEntries.size >= 2 || manifest.rally?.isNotEmpty() == true)
        }
    }

    fun keepsExpiredLastKnownGood(realm: ShellRealm): Boolean = realm == ShellRealm.COMMUNITY_SIGNED

    /**
     * Drops skipHost, keeps origin navigation candidates and returns the lowest order, or null if
     * none remain. Because sortedBy is stable, ties go to manifest order.
     */
    fun staticNavigationEntry(manifest: DomainManifest, skipHost: String? = null): DomainManifestEntry? =
        manifest.entries
            .asSequence()
            .filter { it.host != skipHost }
            .filter(DomainProber::isNavigationCandidate)
            .filter { DomainProber.kindOf(it) == DomainProber.Kind.ORIGIN }
            .sortedBy { it.order }
            .firstOrNull()
}
