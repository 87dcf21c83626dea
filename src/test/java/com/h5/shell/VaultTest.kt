/*
 * Tests CommunityAppAuthFlowVault, which keeps sign-in flows sealed in shared preferences and tied
 * to one origin. It hands a flow back by mode and intent id while the flow is unexpired, captures
 * one callback grant per flow and prunes older flows as more are stored. Every call takes the time
 * as an argument, so expiry follows the now values in the test and not the clock.
 */
package com.h5.shell

import android.content.Context
import com.h5.shell.runtime.CommunityAppAuthFlow
import com.h5.shell.runtime.CommunityAppAuthFlowVault
import com.h5.shell.runtime.CommunityAppAuthFlowVault.CaptureResult
import com.h5.shell.runtime.CommunityAppAuthMode
import com.h5.shell.runtime.CommunityAppLinkPolicy
import java.time.Instant
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sign-in flow vault, sealed with the AndroidKeyStore stand-in. */
@RunWith(RobolectricTestRunner::class)
class VaultTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Read once per instance; flow() sets each expiry five minutes after it.
     */
    private val now = System.currentTimeMillis()
    private val origin = Fixtures.CANONICAL

    @Test
    fun vaultPersistsRestoresCapturesAndPrunes() {
        val vault = CommunityAppAuthFlowVault(context)
        val flow = flow()
        assertTrue(vault.persist(flow, now, origin))
        assertEquals(flow, vault.restoreFromBridge(CommunityAppAuthMode.LOGIN, flow.intentId, now, origin)?.flow)
        // The same flow asked for under another origin gives null.
        assertNull(vault.restoreFromBridge(CommunityAppAuthMode.LOGIN, flow.intentId, now, "https://mirror.example"))
        // Joins every raw stored value to show the flow's state, which has a random tail, is not
        // stored in plain text.
        val sealed = context.getSharedPreferences("community_app_auth_flow_v1", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(flow.state in sealed)

        val grant = "g".repeat(43)
        // The first grant for the flow is accepted and becomes the latest pending callback.
        val accepted = vault.captureCallback(CommunityAppLinkPolicy.Callback(CommunityAppAuthMode.LOGIN, flow.intentId, grant), now)
        assertEquals(grant, (accepted as CaptureResult.Accepted).record.callbackGrantCode)
        assertEquals(accepted.record, vault.latestPendingCallback(now + 1))
        // A second, different grant for the same flow is not taken; the answer asks for a restart
        // and names the flow's partnerId. A LINK callback for a login flow gets a restart with no
        // partner.
        val other = vault.captureCallback(CommunityAppLinkPolicy.Callback(CommunityAppAuthMode.LOGIN, flow.intentId, "h".repeat(43)), now)
        assertEquals(CaptureResult.RestartRequired(flow.partnerId), other)
        assertEquals(CaptureResult.RestartRequired(null), vault.captureCallback(CommunityAppLinkPolicy.Callback(CommunityAppAuthMode.LINK, flow.intentId, grant), now))

        // The flow expires with its own expiry; then it is gone.
        assertNull(vault.restore(CommunityAppAuthMode.LOGIN, flow.intentId, now + 11 * 60_000))
        assertNull(vault.restore(CommunityAppAuthMode.LOGIN, flow.intentId, now))

        // Ten flows stored one millisecond apart: afterwards the two oldest are pruned and the
        // third survives.
        val flows = (1..10).map { flow() }
        flows.forEachIndexed { i, it -> assertTrue(vault.persist(it, now + i, origin)) }
        assertNull(vault.restore(CommunityAppAuthMode.LOGIN, flows[0].intentId, now + 20))
        assertNull(vault.restore(CommunityAppAuthMode.LOGIN, flows[1].intentId, now + 20))
        assertEquals(flows[2], vault.restore(CommunityAppAuthMode.LOGIN, flows[2].intentId, now + 20)?.flow)
    }

    /**
     * Fresh UUIDs give each flow a distinct intent id, partner id and state; every flow expires
     * five minutes after now.
     */
    private fun flow() = CommunityAppAuthFlow(
        schemaVersion = 1,
        mode = "login",
        intentId = UUID.randomUUID().toString(),
        partnerId = UUID.randomUUID().toString(),
        state = "s".repeat(22) + UUID.randomUUID().toString().take(8),
        nonce = "n".repeat(22),
        pkceVerifier = "v".repeat(43),
        intentReceipt = "a".repeat(60) + "." + "b".repeat(60) + "." + "c".repeat(20),
        expiresAt = Instant.ofEpochMilli(now + 5 * 60_000).toString(),
        exchangeRequestId = UUID.randomUUID().toString(),
    )
}
