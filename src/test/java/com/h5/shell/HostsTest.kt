/*
 * Drives MainActivity under Robolectric with CommunitySite and an Engine whose loads, outcomes and
 * scripts lists record what the WebView did. The site starts when the test class is built and
 * closes after each test. site.answer overrides a host's reply before the activity acts. Log lines
 * under MainActivity.TAG are the signals the tests wait on for asynchronous steps such as recovery
 * rounds and foreground refreshes.
 */
package com.h5.shell

import android.view.View
import com.h5.shell.host.CommunitySite
import com.h5.shell.host.Engine
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Failover, recovery and the foreground refresh through MainActivity against the stand-in site. */
@RunWith(RobolectricTestRunner::class)
class HostsTest {
    private val site = CommunitySite.start()

    @After
    fun stop() = site.close()

    /**
     * ShadowLog keeps every message for the test, so counts for a prefix only grow from round to
     * round.
     */
    private fun logs(prefix: String) = ShadowLog.getLogsForTag(MainActivity.TAG).map { it.msg }.filter { it.startsWith(prefix) }

    @Test
    fun failoverKeepsThePathAndCarriesTheSession() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // settle() returns the Engine, so the first page load has finished before storage is
        // seeded.
        val engine = Engine(activity).settle()
        val b64 = Base64.getUrlEncoder().withoutPadding()
        // A three-part, dot-joined token with an app-user payload. PolicyTest shows that a value
        // without this shape is dropped from the capture.
        val token = listOf(
            b64.encodeToString("""{"alg":"HS256"}""".toByteArray()),
            b64.encodeToString("""{"typ":"app-user","sub":"u1","ver":1,"iat":1,"exp":2}""".toByteArray()),
            b64.encodeToString(ByteArray(32)),
        ).joinToString(".")
        // Seeds storage for the origin that failover is about to leave.
        engine.storage["https://app-links.example"] = mutableMapOf("h5:app-user:token" to token, "h5:invite-code" to "abcd1234")
        site.answer("app-links.example", 503)
        activity.webView.loadUrl("https://app-links.example/same/path?q=1#f")
        engine.settle()
        // The failing primary's 503 is followed by the mirror's 200.
        assertEquals(listOf(503, 200), engine.outcomes.takeLast(2))
        // Path, query and fragment survive the host change.
        assertEquals("https://mirror.example/same/path?q=1#f", engine.loads.last())
        val restore = engine.scripts.last()
        // The restore script carries the token, the invite code upper-cased and the new origin.
        assertTrue(token in restore && "ABCD1234" in restore && "https://mirror.example" in restore)
        // A single reload follows the restore script.
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun recoveryRetriesAtGrowingIntervalsUntilAHostComesBack() {
        site.answer("app-links.example", 503)
        site.answer("mirror.example", 503)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = Engine(activity)
        val waits = mutableListOf<Long>()
        // Each round waits for one more "no host alive" line, records the current backoff, then
        // advances the clock by that amount to start the next attempt.
        repeat(7) { round ->
            engine.settle { logs("no host alive").size > round }
            waits += activity.backoffMs
            engine.advance(activity.backoffMs)
        }
        // Backoff doubles from 2 000 ms and is capped at 60 000. Doubling 32 000 would give 64
        // 000, so the sixth and seventh rounds stay at 60 000.
        assertEquals(listOf(2_000L, 4_000, 8_000, 16_000, 32_000, 60_000, 60_000), waits)
        // Every recovery round also asks the rally host.
        assertTrue(site.domainFetches("rally.example") >= 7)
        assertEquals(View.VISIBLE, engine.overlay.visibility)
        // A null answer clears the override, so app-links.example replies normally again.
        site.answer("app-links.example", null)
        engine.settle { logs("no host alive").size > 7 }.advance(activity.backoffMs)
        assertEquals("https://app-links.example/", engine.loads.last())
        assertEquals(200, engine.outcomes.last())
        assertEquals(View.GONE, engine.overlay.visibility)
        // Backoff returns to its starting 2 000 ms once a host answers.
        assertEquals(2_000L, activity.backoffMs)
    }

    @Test
    fun foregroundRefreshVerifiesTheEnvelopeAndKeepsTheManifest() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val engine = Engine(controller.get())
        // The foreground refresh starts by itself after setup, and the test waits for its log
        // line.
        engine.settle { logs("foreground refresh").isNotEmpty() }
        assertEquals(1, site.domainFetches("app-links.example"))
        // The signed body is rejected for its topology, so the running manifest stays at version
        // 1.
        assertEquals(listOf("foreground refresh from app-links.example: Rejected(reason=COMMUNITY_UNSAFE_TOPOLOGY)"), logs("foreground refresh"))
        assertEquals(1, controller.get().manifest!!.version)

        site.tamperSignature = true
        controller.pause().resume()
        engine.settle()
        // A resume right after the first refresh triggers no second one.
        assertEquals(1, logs("foreground refresh").size)
        // Advancing the clock 30 000 ms lets the next resume refresh again.
        engine.advance(30_000)
        controller.pause().resume()
        engine.settle { logs("foreground refresh").size > 1 }
        // With the signature tampered, the refresh fails verification and the manifest is left
        // unchanged.
        assertEquals("foreground refresh from app-links.example: Rejected(reason=BAD_SIGNATURE)", logs("foreground refresh").last())
        assertEquals(1, controller.get().manifest!!.version)
    }
}
