package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest

object CommunitySignedLoadContinuityPolicy {
    /**
     * Accepts a load only when the target is a trusted origin. When a strict
     * identity proof is required, the proof must match the manifest version
     * and the target host.
     */
    internal fun acceptsIdentityProof(
        manifest: DomainManifest,
        targetUrl: String,
        isGrantDelivery: Boolean,
        canonicalRecovery: Boolean,
        proof: SignedCommunityIdentityProof?,
    ): Boolean {
        // A target outside the manifest's navigable origin entries rejects the load outright.
        val exactProbe = CommunitySignedStartupPolicy.exactLoadProbe(
            manifest = manifest,
            targetUrl = targetUrl,
            canonicalRecovery = canonicalRecovery,
        ) ?: return false
        // When no strict proof is required, a missing proof still passes.
        if (!CommunitySignedStartupPolicy.requiresStrictIdentityProof(exactProbe, isGrantDelivery)) return true
        // A proof for another manifest version or another host is rejected, as is a null proof.
        return proof != null && proof.manifestVersion == manifest.version && proof.host == exactProbe.host
    }

    /**
     * True only when the in-flight back traversal, the renderer and its
     * generation, and the previous URL still match the expected target.
     */
    fun historyTargetStillCurrent(
        sameInFlightBack: Boolean,
        traversalNotYetIssued: Boolean,
        sameRenderer: Boolean,
        expectedRendererGeneration: Long,
        currentRendererGeneration: Long,
        expectedTargetUrl: String,
        currentPreviousUrl: String?,
    ): Boolean =
        sameInFlightBack &&
        traversalNotYetIssued &&
        sameRenderer &&
        expectedRendererGeneration == currentRendererGeneration &&
        expectedTargetUrl == currentPreviousUrl
}
