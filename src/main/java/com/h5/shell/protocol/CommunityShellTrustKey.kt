/*
 * Serializable record of one Base64 public key, with its ID, version and manifest-version bounds.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class CommunityShellTrustKey(
    val keyId: String,
    val keyVersion: Int,
    val publicKeyB64: String,
    val manifestVersionMin: Int,
    val manifestVersionMax: Int,
)
