/*
 * Checks a SignedEnvelope against one Base64 Ed25519 public key. The raw key is wrapped into an
 * X.509 key spec, and the signature is checked over the Base64-decoded payload bytes, not over the
 * Base64 text. runCatching catches every exception, so any failure becomes false.
 */
package com.h5.shell.protocol

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Ed25519 check of an envelope's signature over its decoded payload bytes. Any malformed key,
 * payload or signature gives false.
 */
object EnvelopeVerifier {
    /** SubjectPublicKeyInfo prefix of an Ed25519 key (OID 1.3.101.112); the raw 32 bytes follow. */
    private val ED25519_SPKI_PREFIX = byteArrayOf(
        0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00,
    )

    /**
     * The `return false` inside the runCatching block leaves verify directly. Decoder, KeyFactory
     * and Signature exceptions reach getOrDefault and become false.
     */
    fun verify(publicKeyB64: String, envelope: SignedEnvelope): Boolean = runCatching {
        val rawKey = Base64.getDecoder().decode(publicKeyB64)
        // Only a 32-byte raw key fits the fixed prefix. Any other length returns false before any
        // key parsing.
        if (rawKey.size != 32) return false
        val publicKey = KeyFactory.getInstance("Ed25519")
            .generatePublic(X509EncodedKeySpec(ED25519_SPKI_PREFIX + rawKey))
        Signature.getInstance("Ed25519").run {
            initVerify(publicKey)
            // The signature covers the decoded payload bytes, so a signer must sign those same
            // bytes, as Fixtures.envelope does.
            update(Base64.getDecoder().decode(envelope.payloadB64))
            verify(Base64.getDecoder().decode(envelope.signatureB64))
        }
    }.getOrDefault(false)
}
