package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/**
 * A manifest payload and its Ed25519 signature, both Base64, under the signing key's version.
 */
@Serializable
data class SignedEnvelope(
    val keyVersion: Int,
    val payloadB64: String,
    val signatureB64: String,
)
