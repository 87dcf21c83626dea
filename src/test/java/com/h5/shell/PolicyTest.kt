/*
 * Unit-tests the pure policy objects the activity consults, with no WebView or site. The cases
 * cover which manifest wins for callbacks, where a callback may land and whether a grant load
 * continues. They also cover what proof a signed load needs and how a native main-frame permit is
 * issued, consumed and committed. The last group checks how failover URLs and captured sessions
 * stay bounded. The data is an unsigned two-host factory manifest and a signed copy at version 4
 * carrying an authority snapshot.
 */
package com.h5.shell

import com.h5.shell.protocol.CommunityShellAuthoritySnapshot
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry
import com.h5.shell.runtime.CommunityCallbackRoutingPolicy
import com.h5.shell.runtime.CommunityCallbackRoutingPolicy.GrantLoadContinuityDecision
import com.h5.shell.runtime.CommunityCallbackRoutingPolicy.GrantNavigationDecision
import com.h5.shell.runtime.CommunitySignedLoadContinuityPolicy
import com.h5.shell.runtime.CommunitySignedStartupPolicy
import com.h5.shell.runtime.CrossOriginSessionPolicy
import com.h5.shell.runtime.CurrentManifestSelection
import com.h5.shell.runtime.FailoverNavigation
import com.h5.shell.runtime.SignedCommunityIdentityProof
import com.h5.shell.runtime.SignedCommunityMainFrameRequestPolicy
import com.h5.shell.runtime.SignedCommunityMainFrameRequestPolicy.Decision
import com.h5.shell.runtime.ShellRealm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of the signed path and the callback routing that the activity's jobs rest on. */
class PolicyTest {
    private val entries = listOf(
        DomainManifestEntry("app-links.example", "primary", "origin", 0),
        DomainManifestEntry("mirror.example", "failover", "origin", 1),
    )
    /**
     * Version 1 with no authority, so it counts as unsigned everywhere below.
     */
    private val factory = DomainManifest("community", 1, 0, entries)
    /**
     * The authority's fields follow Fixtures.communityManifest's authority block, with a trust
     * bundle hash of 64 repeated "a".
     */
    private val authority = CommunityShellAuthoritySnapshot(1, "community.shell.test.v1", "a".repeat(64), 1, emptyList(), 2, 86_400, Fixtures.CANONICAL)
    private val signed = factory.copy(version = 4, communityAuthority = authority)

    @Test
    fun durableSelectionDecidesTheCallbackOrigin() {
        // The durable selection pins version 4 together with its authorityId and trust bundle
        // hash.
        val selection = CurrentManifestSelection(signed, 4, authority.authorityId, authority.trustBundleSha256)
        // An unsigned candidate loses even at version 9. A signed candidate from the same
        // authority wins at version 5. A higher version from a different authorityId loses.
        assertEquals(signed, CommunityCallbackRoutingPolicy.durableWinner(factory.copy(version = 9), selection))
        assertEquals(signed.copy(version = 5), CommunityCallbackRoutingPolicy.durableWinner(signed.copy(version = 5), selection))
        val otherAuthority = signed.copy(version = 5, communityAuthority = authority.copy(authorityId = "community.shell.test.v2"))
        assertEquals(signed, CommunityCallbackRoutingPolicy.durableWinner(otherAuthority, selection))

        // A manifest host as the source origin keeps the callback there (true). An unknown origin
        // is sent to CANONICAL instead (false).
        val mirror = CommunityCallbackRoutingPolicy.destination("https://mirror.example", Fixtures.CANONICAL, signed)
        assertEquals(CommunityCallbackRoutingPolicy.Destination("https://mirror.example", true), mirror)
        val stranger = CommunityCallbackRoutingPolicy.destination("https://elsewhere.example", Fixtures.CANONICAL, signed)
        assertEquals(CommunityCallbackRoutingPolicy.Destination(Fixtures.CANONICAL, false), stranger)
        // A grant may navigate only within its source origin. A target on any other origin
        // restarts without the grant.
        assertEquals(GrantNavigationDecision.ALLOW_SAME_ORIGIN, CommunityCallbackRoutingPolicy.grantNavigationDecision("https://mirror.example", "https://mirror.example/auth/partner/callback#x"))
        assertEquals(GrantNavigationDecision.RESTART_WITHOUT_GRANT, CommunityCallbackRoutingPolicy.grantNavigationDecision("https://mirror.example", "https://app-links.example/auth"))

        // The expected values 3 and 7 are fixed. CONTINUE needs both flags true, route 3 and
        // renderer 7. A different renderer restarts without the grant. With the second flag false,
        // a changed route reads as SUPERSEDED, while the same route restarts.
        fun continuity(same: Boolean, target: Boolean, route: Long?, renderer: Long) =
            CommunityCallbackRoutingPolicy.grantLoadContinuityDecision(same, target, 3, route, 7, renderer)
        assertEquals(GrantLoadContinuityDecision.CONTINUE, continuity(true, true, 3, 7))
        assertEquals(GrantLoadContinuityDecision.SUPERSEDED, continuity(true, false, 4, 8))
        assertEquals(GrantLoadContinuityDecision.RESTART_WITHOUT_GRANT, continuity(true, true, 3, 8))
        assertEquals(GrantLoadContinuityDecision.RESTART_WITHOUT_GRANT, continuity(true, false, 3, 7))
        // The generation counter wraps from Long.MAX_VALUE to 1 instead of overflowing to a
        // negative value.
        assertEquals(1L, CommunityCallbackRoutingPolicy.nextGeneration(Long.MAX_VALUE))
    }

    @Test
    fun signedLoadsNeedTheExactProof() {
        // From the two factory entries, recoveryFactory keeps only the host of CANONICAL.
        assertEquals(listOf("app-links.example"), CommunitySignedStartupPolicy.recoveryFactory(factory, Fixtures.CANONICAL, 2).entries.map { it.host })
        assertEquals(factory, CommunitySignedStartupPolicy.floorSafeSelection(factory, factory, Fixtures.CANONICAL, 1))
        // An exact-load probe names the target's host when that host is in the manifest, and is
        // null for a host outside it.
        assertEquals(CommunitySignedStartupPolicy.ExactLoadProbe("mirror.example", false), CommunitySignedStartupPolicy.exactLoadProbe(factory, "https://mirror.example/x", false))
        assertNull(CommunitySignedStartupPolicy.exactLoadProbe(factory, "https://elsewhere.example/", false))
        val target = "https://mirror.example/x"
        // The unsigned factory accepts a load without proof unless the first flag is set. The
        // signed manifest needs a proof whose version equals its own version 4 and names the
        // target host, so a version 3 proof fails.
        assertTrue(CommunitySignedLoadContinuityPolicy.acceptsIdentityProof(factory, target, false, false, null))
        assertFalse(CommunitySignedLoadContinuityPolicy.acceptsIdentityProof(factory, target, true, false, null))
        assertFalse(CommunitySignedLoadContinuityPolicy.acceptsIdentityProof(signed, target, false, false, SignedCommunityIdentityProof(3, "mirror.example")))
        assertTrue(CommunitySignedLoadContinuityPolicy.acceptsIdentityProof(signed, target, false, false, SignedCommunityIdentityProof(4, "mirror.example")))
    }

    @Test
    fun nativePermitsAdmitOneMainFrameLoadForTenSeconds() {
        val policy = SignedCommunityMainFrameRequestPolicy
        // Issues a permit at 1 000 ms for renderer 1 and that exact URL. While it is pending, a
        // second permit is refused.
        val state = policy.permitNativeLoad(policy.initial(1), 1, "https://mirror.example/a?b", 1_000)!!
        assertNull(policy.permitNativeLoad(state, 2, "https://mirror.example/", 1_000))
        fun decide(url: String, now: Long, renderer: Long = 1) = policy.requestDecision(ShellRealm.COMMUNITY_SIGNED, state, renderer, true, "GET", url, now)
        // The pending permit admits the exact URL up to 11 000 ms, ten seconds after issue, and
        // blocks it at 11 001. A URL without the query, or a different renderer, is blocked.
        assertEquals(Decision.ALLOW_PENDING, decide("https://mirror.example/a?b", 11_000))
        assertEquals(Decision.BLOCK, decide("https://mirror.example/a?b", 11_001))
        assertEquals(Decision.BLOCK, decide("https://mirror.example/a", 2_000))
        assertEquals(Decision.BLOCK, decide("https://mirror.example/a?b", 2_000, renderer = 2))
        // Consuming a permit is one-shot, so a second consume returns null.
        val inFlight = policy.consumePendingPermit(state, 1, "https://mirror.example/a?b", 2_000)!!
        assertNull(policy.consumePendingPermit(inFlight, 1, "https://mirror.example/a?b", 2_000))
        // Commit records the host of the started navigation, even on a redirected path. Later
        // same-host GETs are allowed long past ten seconds, while a POST is blocked.
        val committed = policy.commitStartedNavigation(inFlight, 1, "https://mirror.example/redirected", 3_000)!!
        assertEquals("mirror.example", committed.committedHost)
        assertEquals(Decision.ALLOW_COMMITTED, policy.requestDecision(ShellRealm.COMMUNITY_SIGNED, committed, 1, true, "GET", "https://mirror.example/next", 99_000))
        assertEquals(Decision.BLOCK, policy.requestDecision(ShellRealm.COMMUNITY_SIGNED, committed, 1, true, "POST", "https://mirror.example/next", 99_000))
    }

    @Test
    fun failoverTargetsAndCapturedSessionsStayOnTrustedHosts() {
        val hosts = listOf("app-links.example", "mirror.example")
        assertEquals("https://mirror.example/p/q?x=%20#f", FailoverNavigation.targetUrl("mirror.example", "https://app-links.example/p/q?x=%20#f", hosts))
        assertEquals("https://mirror.example/", FailoverNavigation.targetUrl("mirror.example", "https://elsewhere.example/p", hosts))
        assertEquals("https://mirror.example/", FailoverNavigation.targetUrl("mirror.example", "https://app-links.example:8443/p", hosts))
        assertTrue(CrossOriginSessionPolicy.decodeCaptureResult("\"{\\\"h5:app-user:token\\\":\\\"not-a-jwt\\\"}\"").isEmpty())
        assertTrue(CrossOriginSessionPolicy.decodeCaptureResult("\"{\\\"h5:invite-code\\\":\\\"abc\\\"}\"").isEmpty())
        val captured = CrossOriginSessionPolicy.decodeCaptureResult("\"{\\\"h5:invite-code\\\":\\\"abcd1234\\\"}\"")
        assertFalse(CrossOriginSessionPolicy.isCaptureContinuationAllowed(factory, factory.copy(version = 2), "mirror.example", "https://mirror.example/"))
        assertTrue(CrossOriginSessionPolicy.restoreScript(captured, listOf("mirror.example"))!!.contains("\"ABCD1234\""))
        assertNull(CrossOriginSessionPolicy.restoreScript(CrossOriginSessionPolicy.emptySnapshot, listOf("mirror.example")))
    }
}
