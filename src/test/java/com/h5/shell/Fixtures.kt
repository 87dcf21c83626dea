/*
 * Builds the signed material the tests rely on. Trust keys come from the app's trust asset and
 * private keys from the site's key file. Legacy key pairs are generated fresh, and envelopes are
 * signed over raw payload bytes. Manifest JSON carries an authority block that matches the asset's
 * trust bundle hash. File paths are relative, so they resolve against the working directory.
 */
package com.h5.shell

import com.h5.shell.protocol.SignedEnvelope
import com.h5.shell.protocol.SigningKeys
import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Keys, envelopes and manifests the tests sign for themselves. */
object Fixtures {
    const val CANONICAL = "https://app-links.example"
    val trustJson: String = File("src/main/assets/community_shell_trust.json").readText()

    /**
     * By default the keys are built for CANONICAL, which matches the canonicalOrigin that
     * communityManifest writes.
     */
    fun communityKeys(json: String = trustJson): SigningKeys = SigningKeys.fromCommunityTrustJson(json, CANONICAL)

    /** The stand-in site's private half of trust key [version]. */
    fun sitePrivateKey(version: Int): PrivateKey {
        // The key file maps version strings to Base64 PKCS#8 DER. getValue throws for a version
        // the file lacks.
        val keys = Json.parseToJsonElement(File("stubs/site/signing-keys.json").readText()).jsonObject
        val der = Base64.getDecoder().decode(keys.getValue(version.toString()).jsonPrimitive.content)
        return KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(der))
    }

    /** A fresh legacy key table {1: key} and its private half. */
    fun legacyKeys(): Pair<SigningKeys, PrivateKey> {
        val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
        // The encoded public key is X.509, and its last 32 bytes are the raw Ed25519 key, the form
        // that EnvelopeVerifier wraps again.
        val raw = pair.public.encoded.takeLast(32).toByteArray()
        return SigningKeys.fromJson("""{"1":"${Base64.getEncoder().encodeToString(raw)}"}""") to pair.private
    }

    /**
     * Signs the UTF-8 bytes of payload and stores those same bytes Base64-encoded, so the check
     * over decoded bytes matches. keyVersion is only a label and is never tied to the key used.
     */
    fun envelope(key: PrivateKey, payload: String, keyVersion: Int = 1): SignedEnvelope {
        val bytes = payload.toByteArray()
        val signature = Signature.getInstance("Ed25519").run {
            initSign(key)
            update(bytes)
            sign()
        }
        val b64 = Base64.getEncoder()
        return SignedEnvelope(keyVersion, b64.encodeToString(bytes), b64.encodeToString(signature))
    }

    /**
     * The first host becomes primary and the rest failover, with order following position. For
     * example, entries("a", "b") gives a at order 0 and b at order 1.
     */
    fun entries(vararg hosts: String): String = hosts.withIndex().joinToString(",", "[", "]") { (i, host) ->
        """{"host":"$host","role":"${if (i == 0) "primary" else "failover"}","kind":"origin","order":$i}"""
    }

    /** A community manifest body that passes every authority check for [version]. */
    fun communityManifest(version: Int, now: Long = System.currentTimeMillis(), hosts: String = entries("app-links.example", "mirror.example")): String =
        """{"siteKey":"community","version":$version,"issuedAt":${now - 60_000},"expiresAt":${now + 3_600_000},""" +
            """"communityAuthority":{"schemaVersion":1,"authorityId":"community.shell.test.v1",""" +
            """"trustBundleSha256":"${communityKeys().communityTrust!!.trustBundleSha256}","activeKeyVersion":1,""" +
            """"revokedKeyVersions":[],"minimumManifestVersion":2,"maximumManifestLifetimeSeconds":86400,""" +
            """"canonicalOrigin":"$CANONICAL"},"entries":$hosts}"""
}
