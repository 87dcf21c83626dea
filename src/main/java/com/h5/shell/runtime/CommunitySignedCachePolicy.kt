/*
 * Checks whether a signed-manifest response may be reused, stored or restored against the durable
 * state. Both mayStore and mayRestore require the response version to equal the manifest version
 * and then defer to permitsDurableTransition. mayStore additionally requires the manifest to be
 * newer than the verified baseline. commit orders the durable write before publication.
 */
package com.h5.shell.runtime

/**
 * Pure freshness predicates for the signed-manifest response body. The exact
 * response may only be reused when both its response version and SHA-256 match
 * the durable state.
 */
object CommunitySignedCachePolicy {
    /**
     * Accepts lowercase hex only, so an uppercase digest fails.
     */
    private val SHA256 = Regex("^[a-f0-9]{64}$")

    /**
     * A floor of zero or less means nothing durable exists, so no response counts as exact.
     */
    fun isExactDurableResponse(
        responseVersion: Int,
        responseSha256: String,
        durableState: CommunitySignedDurableState,
    ): Boolean = durableState.floorVersion > 0 &&
        durableState.hasCompleteSecurityState &&
        responseVersion == durableState.floorVersion &&
        responseSha256 == durableState.responseSha256

    fun mayStore(
        responseVersion: Int,
        manifestVersion: Int,
        verifiedBaselineVersion: Int,
        candidateRevokedKeyVersions: List<Int>,
        candidateMinimumManifestVersion: Int,
        candidateResponseSha256: String,
        durableState: CommunitySignedDurableState,
    ): Boolean = responseVersion == manifestVersion &&
        manifestVersion > verifiedBaselineVersion &&
        permitsDurableTransition(
            manifestVersion,
            candidateRevokedKeyVersions,
            candidateMinimumManifestVersion,
            candidateResponseSha256,
            durableState,
        )

    fun mayRestore(
        responseVersion: Int,
        manifestVersion: Int,
        candidateRevokedKeyVersions: List<Int>,
        candidateMinimumManifestVersion: Int,
        candidateResponseSha256: String,
        durableState: CommunitySignedDurableState,
    ): Boolean = responseVersion == manifestVersion &&
        permitsDurableTransition(
            manifestVersion,
            candidateRevokedKeyVersions,
            candidateMinimumManifestVersion,
            candidateResponseSha256,
            durableState,
        )

    /** Shared check for store and restore; a candidate at the floor version must carry the durable SHA-256. */
    private fun permitsDurableTransition(
        manifestVersion: Int,
        candidateRevokedKeyVersions: List<Int>,
        candidateMinimumManifestVersion: Int,
        candidateResponseSha256: String,
        durableState: CommunitySignedDurableState,
    ): Boolean {
        // These checks apply even with no durable state. The minimum must lie in
        // 2..manifestVersion, and revoked key versions must be positive and strictly ascending, so
        // [1,3,7] passes and [3,1] fails.
        if (manifestVersion <= 0 ||
            candidateMinimumManifestVersion < 2 ||
            candidateMinimumManifestVersion > manifestVersion ||
            !SHA256.matches(candidateResponseSha256) ||
            candidateRevokedKeyVersions.any { it <= 0 } ||
            candidateRevokedKeyVersions.toSet().size != candidateRevokedKeyVersions.size ||
            !candidateRevokedKeyVersions.zipWithNext().all { (prior, next) -> next > prior }
        ) return false
        // With no durable floor, any well-formed candidate is allowed.
        if (durableState.floorVersion <= 0) return true
        // A candidate may not go below the floor, lower the minimum, or drop a revoked key. The !!
        // assertions run only after hasCompleteSecurityState has been checked.
        if (!durableState.hasCompleteSecurityState ||
            manifestVersion < durableState.floorVersion ||
            candidateMinimumManifestVersion < durableState.minimumManifestVersion!! ||
            !candidateRevokedKeyVersions.containsAll(durableState.revokedKeyVersions!!)
        ) return false
        // Example: with floor 5, a candidate at version 6 passes, while a candidate at 5 passes
        // only if its hash matches.
        return manifestVersion != durableState.floorVersion ||
            candidateResponseSha256 == durableState.responseSha256
    }

    /** Publishes the projection only after the durable write succeeds; exceptions in either step are swallowed. */
    fun commit(writeDurably: () -> Boolean, publishProjection: () -> Unit = {}): Boolean =
        if (runCatching(writeDurably).getOrDefault(false)) {
            // A failed publish is ignored, and commit still returns true because the durable write
            // succeeded.
            runCatching(publishProjection)
            true
        } else false
}
