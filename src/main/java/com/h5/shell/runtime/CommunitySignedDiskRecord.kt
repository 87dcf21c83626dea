/*
 * Serializable on-disk record pairing an optional domains response and projection with the
 * authority id, trust-bundle hash and security values stored alongside them.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.protocol.DomainManifest
import kotlinx.serialization.Serializable

@Serializable
data class CommunitySignedDiskRecord(
  val schemaVersion: Int = 1,
  val response: AppDomainsResponse? = null,
  val projection: DomainManifest? = null,
  val authorityId: String,
  val trustBundleSha256: String,
  val floorVersion: Int,
  val revokedKeyVersions: List<Int>,
  val minimumManifestVersion: Int,
  val responseSha256: String,
) {
  /**
   * Drops the response, projection, authority id and bundle hash, keeping only the four values
   * that CommunitySignedDurableState checks.
   */
  fun toDurableState(): CommunitySignedDurableState = CommunitySignedDurableState(
    floorVersion,
    revokedKeyVersions,
    minimumManifestVersion,
    responseSha256,
  )
}
