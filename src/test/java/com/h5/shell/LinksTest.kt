/*
 * Drives MainActivity with CommunitySite and Engine along three paths. The first is the
 * h5CommunityAuth endpoint, which persists, restores and deletes a sign-in flow. The second is App
 * Links to the partner callback paths. The third is teacher links carrying a token in the
 * fragment. Bridge replies are read back from the last script the WebView evaluated.
 */
package com.h5.shell

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse
import androidx.webkit.WebViewCompat
import com.h5.shell.host.CommunitySite
import com.h5.shell.host.Engine
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/** The sign-in bridge, partner callbacks and teacher links, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    private val site = CommunitySite.start()

    @After
    fun stop() = site.close()

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun bridgeStoresRestoresAndDeletesFlowsForTrustedPages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val engine = Engine(activity).settle()
        val shadow = shadowOf(activity.webView)
        // The bridge is registered as a JavaScript interface, and the test posts to it as the page
        // would.
        val page = shadow.getJavascriptInterface("h5CommunityAuth") as WebViewCompat.PageEndpoint
        fun post(message: String): JsonObject? {
            // Clearing the last evaluated script first means a missing reply reads as null, not as
            // the previous reply.
            ReflectionHelpers.setField(shadow, "lastEvaluatedJavascript", null)
            page.postMessage(message)
            engine.settle()
            val reply = shadow.lastEvaluatedJavascript ?: return null
            // The reply is a call whose argument lies between ")(" and the final ");". That
            // argument is a JSON string literal whose content is itself the JSON reply, hence the
            // two parses.
            val literal = reply.substring(reply.indexOf(")(") + 2, reply.lastIndexOf(");"))
            return Json.parseToJsonElement(Json.parseToJsonElement(literal).jsonPrimitive.content).jsonObject
        }
        val intentId = UUID.randomUUID().toString()
        // A flow with every field filled and an expiry 300 seconds ahead. The restored flow must
        // equal it as JSON.
        val flow = """{"schemaVersion":1,"mode":"login","intentId":"$intentId","partnerId":"${UUID.randomUUID()}",""" +
            """"state":"${"s".repeat(22)}","nonce":"${"n".repeat(22)}","pkceVerifier":"${"v".repeat(43)}",""" +
            """"intentReceipt":"${"a".repeat(60)}.${"b".repeat(60)}.${"c".repeat(20)}",""" +
            """"expiresAt":"${Instant.now().plusSeconds(300)}","exchangeRequestId":"${UUID.randomUUID()}"}"""
        fun request(operation: String, body: String) =
            """{"schemaVersion":1,"requestId":"${UUID.randomUUID()}","operation":"$operation",$body}"""
        // Restore and delete look the flow up by mode and intentId alone.
        val lookup = """"mode":"login","intentId":"$intentId""""

        assertEquals("stored", post(request("persist", """"flow":$flow"""))!!["outcome"]!!.jsonPrimitive.content)
        val restored = post(request("restore", lookup))!!
        assertEquals("restored", restored["outcome"]!!.jsonPrimitive.content)
        // JsonElement equality is structural, so key order and spacing don't affect the
        // comparison.
        assertEquals(Json.parseToJsonElement(flow), restored["flow"])
        assertEquals("deleted", post(request("delete", lookup))!!["outcome"]!!.jsonPrimitive.content)
        assertEquals("missing", post(request("restore", lookup))!!["outcome"]!!.jsonPrimitive.content)
        // Malformed JSON still gets a reply, with outcome rejected and reason invalid_request.
        val rejected = post("{")!!
        assertEquals("rejected", rejected["outcome"]!!.jsonPrimitive.content)
        assertEquals("invalid_request", rejected["reason"]!!.jsonPrimitive.content)

        // Once the page has moved to an untrusted origin, the bridge sends no reply at all.
        activity.webView.loadUrl("https://elsewhere.example/")
        assertNull(post(request("restore", lookup)))
    }

    @Test
    fun partnerCallbackLinksLoadTheRestartUrlForTheirMode() {
        // The fragment carries an intentId and a grant code. The shell loads a restart URL
        // instead, and neither value appears in it.
        val link = "https://app-links.example/auth/partner/callback#intentId=${UUID.randomUUID()}&grantCode=${"g".repeat(43)}"
        val controller = Robolectric.buildActivity(MainActivity::class.java, view(link)).setup()
        val engine = Engine(controller.get()).settle()
        // The /auth path maps to mode=login. This URL is the only load, so the link itself was
        // never loaded.
        assertEquals(listOf("https://app-links.example/auth/partner/callback?app_auth=restart_required&mode=login"), engine.loads)
        // A later link to /account/partner/callback arrives through newIntent and maps to
        // mode=link, even with one-letter values in the fragment.
        controller.newIntent(view("https://app-links.example/account/partner/callback#intentId=x&grantCode=y"))
        engine.settle()
        assertEquals("https://app-links.example/account/partner/callback?app_auth=restart_required&mode=link", engine.loads.last())
    }

    @Test
    fun teacherTokenLoadsOnceInTheLinksOwnUrl() {
        // A 43-character token that includes an underscore, a hyphen and a digit.
        val token = "T".repeat(40) + "_-9"
        val link = "https://app-links.example/teacher/telegram#token=$token"
        val controller = Robolectric.buildActivity(MainActivity::class.java, view(link)).setup()
        val activity = controller.get()
        // The first settle waits until the WebView has a URL, and the second lets that load
        // finish.
        val engine = Engine(activity).settle { activity.webView.url != null }.settle()
        val client = shadowOf(activity.webView).webViewClient
        assertEquals(listOf(link), engine.loads)
        // The WebView overrides a navigation to the same token link, so the token URL is not
        // loaded a second time.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, Engine.Request(link)))

        // Both later intents are refused and each logs "teacher link refused": the same link
        // again, and the link with its token shortened by one character.
        controller.newIntent(view(link))
        controller.newIntent(view(link.dropLast(1)))
        engine.settle()
        assertEquals(2, ShadowLog.getLogsForTag(MainActivity.TAG).count { it.msg == "teacher link refused" })
        // The entry document's host fails: the next host gets its path, not its token.
        client.onReceivedHttpError(activity.webView, Engine.Request(link), WebResourceResponse("text/plain", "utf-8", 503, "error", null, null))
        engine.settle()
        // The failover load keeps /teacher/telegram but drops the #token fragment, unlike the
        // path-and-fragment copy in HostsTest.
        assertEquals(listOf(link, "https://mirror.example/teacher/telegram"), engine.loads)
    }
}
