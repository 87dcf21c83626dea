package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry

object CommunitySignedStartupPolicy {
    data class ExactLoadProbe(val host: String, val requiresStrictSiteKey: Boolean)

    fun isFactoryBootstrap(manifest: DomainManifest): Boolean =
        manifest.siteKey == "community" && manifest.communityAuthority == null

    /**
     * Failed hosts are skipped and the lowest order wins. The result is null once every origin has
     * failed.
     */
    fun nextFactoryEntry(manifest: DomainManifest, failedHosts: Set<String>): DomainManifestEntry? =
        manifest.entries.asSequence()
            .filter { it.host !in failedHosts }
            .filter(DomainProber::isNavigationCandidate)
            .filter { DomainProber.kindOf(it) == DomainProber.Kind.ORIGIN }
            .sortedBy { it.order }
            .firstOrNull()

    /**
     * Returns the factory unchanged when it already meets the durable floor.
     * Otherwise keeps only the single canonical origin entry, or no entries
     * when that entry is missing or not unique.
     */
    fun recoveryFactory(
        factory: DomainManifest,
        canonicalOrigin: String,
        durableSignedFloor: Int,
    ): DomainManifest {
        // For example, a floor of 3 with factory version 5 keeps every entry.
        if (durableSignedFloor <= factory.version) return factory
        val canonicalHost = canonicalOrigin.removePrefix("https://")
        val canonical = factory.entries.singleOrNull {
            it.host == canonicalHost &&
                DomainProber.isNavigationCandidate(it) &&
                DomainProber.kindOf(it) == DomainProber.Kind.ORIGIN
        }
        return if (canonical == null) factory.copy(entries = emptyList())
        else factory.copy(entries = listOf(canonical))
    }

    /** Factory bootstrap is not an exception to the signed anti-rollback floor. */
    fun floorSafeSelection(
        factory: DomainManifest,
        selected: DomainManifest,
        canonicalOrigin: String,
        finalDurableSignedFloor: Int,
    ): DomainManifest =
        if (selected.version < finalDurableSignedFloor) {
            // For example, selected version 4 under floor 6 falls back to the factory, trimmed to
            // the canonical origin unless the factory itself reaches 6.
            recoveryFactory(factory, canonicalOrigin, finalDurableSignedFloor)
        } else {
            selected
        }

    /** Every manifest except the factory bootstrap requires a signed liveness probe. */
    fun requiresSignedLivenessProbe(manifest: DomainManifest): Boolean =
        !isFactoryBootstrap(manifest)

    /** Returns the trusted origin host of [targetUrl], or null when it is not
     * one. Canonical recovery always requires a strict site key. */
    fun exactLoadProbe(
        manifest: DomainManifest,
        targetUrl: String,
        canonicalRecovery: Boolean,
    ): ExactLoadProbe? {
        val origins = manifest.entries.asSequence()
            .filter(DomainProber::isNavigationCandidate)
            .filter { DomainProber.kindOf(it) == DomainProber.Kind.ORIGIN }
            .map { it.host }
            .toSet()
        // Only navigable origin entries count as trusted hosts here.
        val host = FailoverNavigation.trustedHost(targetUrl, origins) ?: return null
        return ExactLoadProbe(
            host = host,
            requiresStrictSiteKey = canonicalRecovery || requiresSignedLivenessProbe(manifest),
        )
    }

    /** Grant delivery always requires a strict identity proof. */
    fun requiresStrictIdentityProof(
        probe: ExactLoadProbe,
        isGrantDelivery: Boolean,
    ): Boolean = isGrantDelivery || probe.requiresStrictSiteKey

    /** The recovery overlay is shown only for the signed community realm. */
    fun shouldShowRecoveryOverlay(realm: ShellRealm, manifest: DomainManifest): Boolean =
        realm == ShellRealm.COMMUNITY_SIGNED
}
