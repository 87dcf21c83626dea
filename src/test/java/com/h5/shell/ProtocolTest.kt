/*
 * Checks the signed-manifest protocol. ManifestCodec.accept verifies an envelope against a key
 * set, parses the payload and compares it with the factory manifest and an optional declared
 * version, then answers Accept or exactly one Rejected reason. Legacy keys come from
 * Fixtures.legacyKeys. Community keys come from the trust bundle in Fixtures.trustJson, and the
 * codec is expected to refuse every community manifest built here. EnvelopeVerifier must need the
 * exact signed bytes and key version, and CommunityStrictJsonWire must refuse JSON text that could
 * be read more than one way.
 */
package com.h5.shell

import com.h5.shell.protocol.CommunityStrictJsonWire
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry
import com.h5.shell.protocol.EnvelopeVerifier
import com.h5.shell.protocol.ManifestCodec
import com.h5.shell.protocol.ManifestCodec.Reject
import com.h5.shell.protocol.ManifestCodec.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {
    /**
     * The baseline every case is measured against: site key community at version 1, with a primary
     * and a failover origin host, so NOT_NEWER below means a version that is not above 1.
     */
    private val factory = DomainManifest(
        "community", 1, 0,
        listOf(DomainManifestEntry("app-links.example", "primary", "origin", 0), DomainManifestEntry("mirror.example", "failover", "origin", 1)),
    )

    @Test
    fun manifestCodecRefusesInItsOrderAndAcceptsUnderLegacyKeys() {
        val (keys, key) = Fixtures.legacyKeys()
        // Signs the payload with signer, by default the key that matches keys, then runs it
        // against the factory baseline with the given declared version, which is null unless a
        // case sets it.
        fun accept(payload: String, declared: Int? = null, signer: java.security.PrivateKey = key) =
            ManifestCodec.accept(keys, Fixtures.envelope(signer, payload), factory, declared)
        // A key from a second call, which keys does not accept, as the BAD_SIGNATURE case shows.
        val (_, stranger) = Fixtures.legacyKeys()
        val hosts = Fixtures.entries("app-links.example")
        // Each case also breaks every later rule, so the earliest rule is the one that answers.
        assertEquals(Result.Rejected(Reject.BAD_SIGNATURE), accept("""{"siteKey":"x","version":1,"issuedAt":0,"entries":[]}""", signer = stranger))
        // The signature passes, but issuedAt and entries are missing, so parsing fails.
        assertEquals(Result.Rejected(Reject.BAD_PAYLOAD), accept("""{"siteKey":"x","version":1}"""))
        assertEquals(Result.Rejected(Reject.EMPTY_ENTRIES), accept("""{"siteKey":"x","version":1,"issuedAt":0,"entries":[]}"""))
        // Traced order: declared 9 also differs from the payload version 1, yet WRONG_SITE answers
        // first because site key x is not community.
        assertEquals(Result.Rejected(Reject.WRONG_SITE), accept("""{"siteKey":"x","version":1,"issuedAt":0,"entries":$hosts}""", declared = 9))
        // With the site right, declared 9 against payload version 1 gives the mismatch.
        assertEquals(Result.Rejected(Reject.DECLARED_VERSION_MISMATCH), accept("""{"siteKey":"community","version":1,"issuedAt":0,"entries":$hosts}""", declared = 9))
        // Declared and payload agree at 1, but 1 is not above the baseline version 1.
        assertEquals(Result.Rejected(Reject.NOT_NEWER), accept("""{"siteKey":"community","version":1,"issuedAt":0,"entries":$hosts}""", declared = 1))
        // Version 2 clears NOT_NEWER, but a baseline that still lists communityHosts is refused;
        // this call passes no declared version.
        assertEquals(
            Result.Rejected(Reject.RETIRED_COMMUNITY_RESIDUE),
            ManifestCodec.accept(
                keys, Fixtures.envelope(key, """{"siteKey":"community","version":2,"issuedAt":0,"entries":$hosts}"""),
                factory.copy(communityHosts = listOf("app-links.example")),
            ),
        )
        // Here declared is null and no mismatch is raised under legacy keys, unlike the community
        // case below; the communityHosts member in the payload is what gets refused.
        assertEquals(Result.Rejected(Reject.COMMUNITY_REALM_ENCODING), accept("""{"siteKey":"community","version":2,"issuedAt":0,"entries":$hosts,"communityHosts":["app-links.example"]}"""))
        // The unknown extra member is tolerated under legacy keys, and declared 2 matching payload
        // version 2 above baseline 1 is accepted.
        val accepted = accept("""{"siteKey":"community","version":2,"issuedAt":0,"entries":$hosts,"extra":true}""", declared = 2)
        assertEquals(2, (accepted as Result.Accept).manifest.version)
    }

    @Test
    fun communityTrustRefusesEveryCommunityManifest() {
        val keys = Fixtures.communityKeys()
        val key = Fixtures.sitePrivateKey(1)
        // Declared defaults to 2, and envelopes name key version 1 unless a case overrides it.
        fun accept(payload: String, declared: Int? = 2, keyVersion: Int = 1) =
            ManifestCodec.accept(keys, Fixtures.envelope(key, payload, keyVersion), factory, declared)
        // Even with declared matching at 101, key version 1 does not cover manifest version 101.
        assertEquals(Result.Rejected(Reject.KEY_VERSION_WINDOW), accept(Fixtures.communityManifest(101), declared = 101))
        // Unlike the legacy keys, community keys treat a missing declared version as a mismatch.
        assertEquals(Result.Rejected(Reject.DECLARED_VERSION_MISMATCH), accept(Fixtures.communityManifest(2), declared = null))
        // Inserting shell:null before version makes the strict community parse fail.
        assertEquals(Result.Rejected(Reject.BAD_PAYLOAD), accept(Fixtures.communityManifest(2).replace("\"version\"", "\"shell\":null,\"version\"")))
        // A legacy-shaped payload without the community fields is refused on authority.
        assertEquals(
            Result.Rejected(Reject.COMMUNITY_AUTHORITY),
            accept("""{"siteKey":"community","version":2,"issuedAt":0,"entries":${Fixtures.entries("app-links.example")}}"""),
        )
        // The same manifest built with now = 1_000_000_000 is judged expired.
        assertEquals(Result.Rejected(Reject.COMMUNITY_EXPIRED), accept(Fixtures.communityManifest(2, now = 1_000_000_000L)))
        // The blanked DNS label pattern leaves no host exact, so the topology check refuses.
        assertEquals(Result.Rejected(Reject.COMMUNITY_UNSAFE_TOPOLOGY), accept(Fixtures.communityManifest(2)))
    }

    @Test
    fun envelopeVerifierNeedsTheExactSignedBytes() {
        // Verification covers both the payload bytes and the key version: an equal JSON text with
        // a space, or key version 2, fails. With the key string AAAA the call answers false rather
        // than throwing.
        val (keys, key) = Fixtures.legacyKeys()
        val envelope = Fixtures.envelope(key, "{}")
        assertTrue(keys.verify(envelope))
        assertFalse(keys.verify(envelope.copy(payloadB64 = java.util.Base64.getEncoder().encodeToString("{ }".toByteArray()))))
        assertFalse(keys.verify(envelope.copy(keyVersion = 2)))
        assertFalse(EnvelopeVerifier.verify("AAAA", envelope))
    }

    @Test
    fun signingKeysTrustChecks() {
        val trust = Fixtures.communityKeys().communityTrust!!
        assertEquals("community.shell.test.v1", trust.authorityId)
        assertEquals(setOf(1, 2), Fixtures.communityKeys().versions())
        val json = Fixtures.trustJson
        // Each edit must make loading throw: manifestVersionMin lowered from 101 to 100,
        // production in place of test-fixture, one character changed in an encoded value, a key id
        // repeated, and an unknown top-level member.
        val refused = listOf(
            json.replace("\"manifestVersionMin\": 101", "\"manifestVersionMin\": 100"),
            json.replace("\"test-fixture\"", "\"production\""),
            json.replace("yJFWcb+pK522on+udBiytawu3M8Gu0uXndwLBMWgv2c=", "yJFWcb+pK522on+udBiytawu3M8Gu0uXndwLBMWgv2d="),
            json.replace("community.shell.test.v1.key.2", "community.shell.test.v1.key.1"),
            json.replace("\"schemaVersion\": 1", "\"schemaVersion\": 1, \"extra\": 1"),
        )
        refused.forEach { bundle -> assertThrows(Exception::class.java) { Fixtures.communityKeys(bundle) } }
        assertThrows(IllegalArgumentException::class.java) {
            com.h5.shell.protocol.SigningKeys.fromCommunityTrustJson(json, "https://app-links.example/")
        }
    }

    @Test
    fun strictJsonWireRefusesAmbiguousText() {
        // An escaped surrogate pair that forms one character is accepted.
        assertNotNull(CommunityStrictJsonWire.decode("""{"a":[1,{"b":"\ud83d\ude00"}]}""".toByteArray()))
        // Refused in turn are a duplicate member, trailing text after the value, a leading zero, a
        // lone low surrogate and a raw control character inside a string; decode answers null
        // rather than throwing.
        listOf(
            """{"a":{"b":1,"b":2}}""",
            """{"a":1} {}""",
            """{"a":01}""",
            """{"a":"\udc00"}""",
            "{\"a\":\"\u0001\"}",
        ).forEach { assertNull(it, CommunityStrictJsonWire.decode(it.toByteArray())) }
        // The lone byte 0xC3 starts a UTF-8 sequence that never ends, so the text is refused.
        assertNull(CommunityStrictJsonWire.decode(byteArrayOf('"'.code.toByte(), 0xC3.toByte(), '"'.code.toByte())))
        assertNotNull(CommunityStrictJsonWire.decodeCommunityManifest(Fixtures.communityManifest(2).toByteArray()))
        // decodeCommunityManifest also checks the manifest's members: the unknown x member is
        // refused even though the text is valid JSON.
        assertNull(CommunityStrictJsonWire.decodeCommunityManifest(Fixtures.communityManifest(2).replace("\"activeKeyVersion\"", "\"x\":1,\"activeKeyVersion\"").toByteArray()))
    }
}
