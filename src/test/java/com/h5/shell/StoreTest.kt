/*
 * Exercises ManifestStore's signed cache and its version floor, and ShellConfig's choice of
 * manifest on top of that cache. signed builds a response and manifest pair under one authority
 * snapshot whose id and trust hash come from the community fixture keys. The envelope signature is
 * the given string, which the trust keys do not accept; the second test relies on that to force
 * recovery.
 */
package com.h5.shell

import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.protocol.CommunityShellAuthoritySnapshot
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry
import com.h5.shell.protocol.SignedEnvelope
import com.h5.shell.runtime.ManifestStore
import com.h5.shell.runtime.ShellConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ManifestStore's signed record and floor, and ShellConfig's selection over it. */
@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sha = Fixtures.communityKeys().communityTrust!!.trustBundleSha256
    /**
     * The authority id and trust hash match the community fixture keys, which is what
     * signedDurableState looks the floor up by.
     */
    private val authority = CommunityShellAuthoritySnapshot(1, "community.shell.test.v1", sha, 1, emptyList(), 2, 86_400, Fixtures.CANONICAL)

    /**
     * The response carries the envelope and the version; the manifest is what the store keeps
     * alongside it.
     */
    private fun signed(version: Int, signature: String = "AA==") = AppDomainsResponse(SignedEnvelope(1, "e30=", signature), version) to
        DomainManifest(
            "community", version, 0,
            listOf(DomainManifestEntry("app-links.example", "primary", "origin", 0), DomainManifestEntry("mirror.example", "failover", "origin", 1)),
            communityAuthority = authority,
        )

    @Test
    fun signedRecordHoldsItsFloor() {
        val store = ManifestStore(context)
        val (response5, manifest5) = signed(5)
        // Traced: after version 5 is stored, version 4 and a second version 5 with another
        // signature are refused. Version 6 is refused when the last argument is 6 and accepted
        // when it is 5, the stored floor.
        assertTrue(store.putSignedIfNewer(response5, manifest5, 1))
        assertEquals(5, store.signedDurableState(authority.authorityId, sha).floorVersion)
        assertEquals(manifest5, store.get())
        assertEquals(response5, store.getSignedResponse())
        val (response4, manifest4) = signed(4)
        assertFalse(store.putSignedIfNewer(response4, manifest4, 1))
        assertFalse(store.putSignedIfNewer(signed(5, "AQ==").first, manifest5, 1))
        assertFalse(store.canStoreSignedCandidate(signed(6).first, signed(6).second, 6))
        assertTrue(store.putSignedIfNewer(signed(6).first, signed(6).second, 5))
        // A corrupt cache file reads as floor Int.MAX_VALUE, above every Int version, and the
        // stored response as null.
        File(context.noBackupFilesDir, "community_signed_cache_v1.json").writeText("{")
        assertEquals(Int.MAX_VALUE, store.signedDurableState(authority.authorityId, sha).floorVersion)
        assertNull(store.getSignedResponse())
    }

    @Test
    fun shellConfigFallsBackToTheCanonicalOriginUnderAHigherFloor() {
        // With nothing stored, the factory manifest with both hosts is chosen and no recovery is
        // reported.
        val factory = ShellConfig.currentManifestSelection(context)
        assertEquals(listOf("app-links.example", "mirror.example"), factory.manifest.entries.map { it.host })
        assertFalse(factory.canonicalRecovery)
        val store = ManifestStore(context)
        val (response, manifest) = signed(5)
        store.putSignedIfNewer(response, manifest, 1)
        // The stored response does not verify under the trust keys: it is dropped, its floor stays.
        val recovered = ShellConfig.currentManifestSelection(context)
        // Recovery narrows the manifest to app-links.example alone and still reports the kept
        // floor of 5.
        assertEquals(listOf("app-links.example"), recovered.manifest.entries.map { it.host })
        assertEquals(5, recovered.durableSignedFloor)
        assertTrue(recovered.canonicalRecovery)
        assertNull(store.getSignedResponse())
    }
}
