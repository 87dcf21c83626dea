/*
 * Picks the manifest for a final signed load, matches the target URL's host against that
 * manifest's navigable origin entries, and keeps canonical recovery only when the durable
 * selection's own manifest wins.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest

object CommunitySignedFinalLoadPolicy {
    data class Decision(
        val manifest: DomainManifest,
        val targetHost: String?,
        val canonicalRecovery: Boolean,
    )

    internal fun decide(
        inMemory: DomainManifest?,
        durableSelection: CurrentManifestSelection,
        targetUrl: String,
    ): Decision {
        val manifest = CommunityCallbackRoutingPolicy.durableWinner(inMemory, durableSelection)
        val origins = manifest.entries.asSequence()
            .filter(DomainProber::isNavigationCandidate)
            .filter { DomainProber.kindOf(it) == DomainProber.Kind.ORIGIN }
            .map { it.host }
            .toList()
        /**
         * Recovery checks reference identity with ===, so an equal but separate in-memory manifest
         * clears the flag.
         */
        return Decision(
            manifest = manifest,
            targetHost = FailoverNavigation.trustedHost(targetUrl, origins),
            canonicalRecovery = durableSelection.canonicalRecovery && manifest === durableSelection.manifest,
        )
    }
}
