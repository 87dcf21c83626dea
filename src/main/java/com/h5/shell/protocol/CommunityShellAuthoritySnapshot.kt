/*
 * Holds an immutable, serializable record of an authority's key versions, manifest limits and
 * origin, without validating any value.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless all eight fields are present.
 */
@Serializable
data class CommunityShellAuthoritySnapshot(
    val schemaVersion: Int,
    val authorityId: String,
    val trustBundleSha256: String,
    val activeKeyVersion: Int,
    val revokedKeyVersions: List<Int>,
    val minimumManifestVersion: Int,
    val maximumManifestLifetimeSeconds: Int,
    val canonicalOrigin: String
)
