/*
 * Holds persisted security values and decides whether they form a complete, consistent state.
 */
package com.h5.shell.runtime

import kotlin.ranges.IntRange
import kotlin.text.Regex

/**
 * For floor 5, revoked [1,3] with minimum 2 passes, while [3,1], [2,2] or minimum 6 fail, because
 * versions must be positive and strictly rising and the minimum must lie within 2..floor.
 */
data class CommunitySignedDurableState(
  val floorVersion: Int,
  val revokedKeyVersions: List<Int>?,
  val minimumManifestVersion: Int?,
  val responseSha256: String?,
) {
  // No floor means nothing to enforce; otherwise every piece of the state must be present and consistent.
  val hasCompleteSecurityState: Boolean
    get() = floorVersion <= 0 || (
      revokedKeyVersions != null &&
        revokedKeyVersions.all { it > 0 } &&
        revokedKeyVersions.toSet().size == revokedKeyVersions.size &&
        revokedKeyVersions.zipWithNext().all { (left, right) -> right > left } &&
        minimumManifestVersion != null &&
        minimumManifestVersion in 2..floorVersion &&
        responseSha256 != null &&
        SHA256.matches(responseSha256)
      )

  companion object {
    // A floor of 0 makes EMPTY count as complete despite its null minimum and hash.
    val EMPTY = CommunitySignedDurableState(
      floorVersion = 0,
      revokedKeyVersions = emptyList(),
      minimumManifestVersion = null,
      responseSha256 = null,
    )

    // Only exactly 64 lowercase hex characters match, so uppercase digests fail.
    private val SHA256 = Regex("^[a-f0-9]{64}$")
  }
}
