/*
 * Drives MainActivity under Robolectric. A local CommunitySite serves the pages, and an Engine
 * exposes the overlay and the recorded loads and outcomes. settle is called before every check
 * that depends on a finished load. The tests cover start-up work scheduling, the first load and
 * its bar theme, theme fallback, the decision made for each URL, back navigation and fullscreen
 * video.
 */
package com.h5.shell

import android.content.Intent
import android.view.View
import android.view.WindowInsetsController
import android.webkit.WebChromeClient
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.h5.shell.host.CommunitySite
import com.h5.shell.host.Engine
import com.h5.shell.protocol.NativeThemeSnapshot
import com.h5.shell.runtime.NativeThemePolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWebView

/**
 * App start, opening the site, browsing, the native theme and fullscreen through MainActivity,
 * Robolectric playing Android and the engine.
 */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own site and a freshly set-up
     * activity; stop closes the site afterwards.
     */
    private val site = CommunitySite.start()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val engine = Engine(activity)
    /**
     * A getter, so it always reads the shadow of the activity's current WebView.
     */
    private val shadow: ShadowWebView get() = shadowOf(activity.webView)

    @After
    fun stop() = site.close()

    @Test
    fun appStartEnqueuesTheRefreshOnce() {
        val app = RuntimeEnvironment.getApplication()
        // Robolectric has already started the application once. A single ENQUEUED entry under the
        // unique name shows that calling onCreate again added no second entry.
        app.onCreate()
        val works = WorkManager.getInstance(app).getWorkInfosForUniqueWork("h5-shell-domain-refresh").get()
        assertEquals(listOf(WorkInfo.State.ENQUEUED), works.map { it.state })
    }

    @Test
    fun launcherOpensTheFirstFactoryHostInTheFactoryTheme() {
        // The overlay stays visible until the first load completes, then it is hidden.
        assertEquals(View.VISIBLE, engine.overlay.visibility)
        engine.settle()
        // The first factory host is loaded, and its only outcome is status 200.
        assertEquals("https://app-links.example/", engine.loads.first())
        assertEquals(listOf(200), engine.outcomes)
        assertEquals(View.GONE, engine.overlay.visibility)
        assertEquals(0xFFF4EEE6.toInt(), activity.window.statusBarColor)
        assertEquals(0xFFFFFFFF.toInt(), activity.window.navigationBarColor)
        // Only the light-status-bars bit is compared, since other appearance bits may also be set.
        val appearance = activity.window.insetsController!!.systemBarsAppearance
        assertEquals(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, appearance and WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
    }

    @Test
    fun nativeThemeFallsBackToSafeDarkAndKeepsNewerRevisions() {
        // applied is the theme resolved from the loaded manifest, and it serves as the previous
        // theme below.
        val applied = NativeThemePolicy.resolve(activity.manifest!!.nativeTheme)
        val invalid = NativeThemeSnapshot(2, 5, "dark", "#FFFFFF", "#FFFFFF", "#FFFFFF", "#000000", "#E93D82")
        // Without a previous theme the invalid dark snapshot resolves to a fixed dark status bar;
        // with applied given, resolve keeps applied unchanged.
        assertEquals(0xFF0B0B11.toInt(), NativeThemePolicy.resolve(invalid).statusBarColor)
        assertEquals(applied, NativeThemePolicy.resolve(invalid, applied))
        // red and #12345 are not six-digit colours, yet resolve still answers a status bar of
        // 0xFFFFFFFF rather than handing back applied.
        val badColour = NativeThemeSnapshot(1, 3, "light", "red", "#12345", "#FFFFFF", "#000000", "#E93D82")
        assertEquals(0xFFFFFFFF.toInt(), NativeThemePolicy.resolve(badColour, applied).statusBarColor)
    }

    @Test
    fun browsingDecidesEachUrl() {
        engine.settle()
        val client = shadow.webViewClient
        val view = activity.webView
        // A path on the same host stays inside the WebView (false). The failover host is taken
        // over (true) and loaded by the shell, as the next recorded load shows.
        assertFalse(client.shouldOverrideUrlLoading(view, Engine.Request("https://app-links.example/feed")))
        assertTrue(client.shouldOverrideUrlLoading(view, Engine.Request("https://mirror.example/topic")))
        assertEquals("https://mirror.example/topic", engine.settle().loads.last())
        // Plain http is handed to an outside activity, while an intent: URL is consumed and
        // nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(view, Engine.Request("http://app-links.example/plain")))
        assertEquals("http://app-links.example/plain", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(view, Engine.Request("intent://scan#Intent;end")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // A popup link from a hit result: onCreateWindow opens no window and sends the link to an
        // outside ACTION_VIEW activity.
        shadow.setHitTestResult(ShadowWebView.createHitTestResult(7, "https://mirror.example/popup"))
        assertFalse(shadow.webChromeClient.onCreateWindow(view, false, true, null))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

        // A main-frame request no permit or committed host admits gets an empty answer.
        val blocked = client.shouldInterceptRequest(view, Engine.Request("https://rally.example/"))
        // An empty body blocks the page. A null answer for mirror.example lets the WebView fetch
        // it normally.
        assertEquals(0, blocked!!.data.available())
        assertNull(client.shouldInterceptRequest(view, Engine.Request("https://mirror.example/next")))

        // A start the manifest no longer trusts loads about:blank and selects a host again.
        client.onPageStarted(view, "https://elsewhere.example/", null)
        // The log line and the reload of the first factory host show the start was refused.
        assertTrue(ShadowLog.getLogsForTag(MainActivity.TAG).any { it.msg == "revoked start https://elsewhere.example/" })
        assertEquals("https://app-links.example/", engine.settle().loads.last())
    }

    @Test
    fun backGoesThroughHistoryThenLeaves() {
        engine.settle()
        // The URL is approved and then loaded, so the history holds the first page and /a.
        shadow.webViewClient.shouldOverrideUrlLoading(activity.webView, Engine.Request("https://app-links.example/a"))
        activity.webView.loadUrl("https://app-links.example/a")
        engine.settle()
        // The first back steps through WebView history once. The second, with no history left,
        // finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        engine.settle()
        assertEquals(1, shadow.goBackInvocations)
        assertEquals("https://app-links.example/", activity.webView.url)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fullscreenShowsOnlyOnTheCommittedTrustedPage() {
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        val video = View(activity)
        // No trusted page is committed yet, so the view is refused: the callback fires at once and
        // the view is never attached.
        shadow.webChromeClient.onShowCustomView(video, callback)
        assertEquals(1, hidden)
        assertNull(video.parent)
        engine.settle()
        // After settle the view is attached without the callback. Back then dismisses it, firing
        // the callback a second time and detaching the view.
        shadow.webChromeClient.onShowCustomView(video, callback)
        assertEquals(1, hidden)
        assertNotNull(video.parent)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(2, hidden)
        assertNull(video.parent)
    }
}
