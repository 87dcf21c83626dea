// The start runner (the host's part under Robolectric, which plays Android here): starts the
// stand-in site, builds ShellApp and MainActivity the way the launcher (or a VIEW intent) does,
// plays the engine, and prints what the app shows. Run it as the README says.
package com.h5.shell.host

import android.content.Intent
import android.net.Uri
import androidx.work.WorkManager
import com.h5.shell.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ShellStart {
    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        ShadowLog.stream = System.out
        CommunitySite.start().use { site ->
            // shell.status: host=status[,host=status…], e.g. app-links.example=503
            System.getProperty("shell.status").orEmpty().split(',').filter { '=' in it }.forEach {
                site.answer(it.substringBefore('='), it.substringAfter('=').toInt())
            }
            val intent = System.getProperty("shell.open")?.takeIf(String::isNotBlank)
                ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
                ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            val engine = Engine(controller.get()).settle()
            System.getProperty("shell.page")?.takeIf(String::isNotBlank)?.let { message ->
                val endpoint = shadowWebView(controller.get()).getJavascriptInterface("h5CommunityAuth")
                endpoint.javaClass.getMethod("postMessage", String::class.java).invoke(endpoint, message)
                engine.settle()
            }
            repeat(System.getProperty("shell.retries", "0").toInt()) { round ->
                engine.settle { retriesScheduled() > round }
                engine.advance(controller.get().backoffMs)
            }
            Thread.sleep(1_500) // the foreground refresh runs off the main thread
            engine.settle()
            report(controller.get(), engine)
        }
    }

    private fun report(activity: MainActivity, engine: Engine) {
        val manifest = activity.manifest
        val works = WorkManager.getInstance(RuntimeEnvironment.getApplication())
            .getWorkInfosForUniqueWork("h5-shell-domain-refresh").get()
        println("== shell ==")
        println("loads: ${engine.loads.zip(engine.outcomes).joinToString { (url, status) -> "$url ($status)" }}")
        println("webview url: ${activity.webView.url}")
        println("manifest: version ${manifest?.version}, hosts ${manifest?.entries?.map { it.host }}")
        println("bars: status #%06X, navigation #%06X".format(activity.window.statusBarColor and 0xFFFFFF, activity.window.navigationBarColor and 0xFFFFFF))
        println("recovery overlay: ${if (engine.overlay.visibility == android.view.View.VISIBLE) "shown" else "hidden"}")
        println("scripts the engine answered: ${engine.scripts.size}; last script: ${shadowWebView(activity).lastEvaluatedJavascript?.take(160)}")
        println("domain refresh work: ${works.map { it.state }}")
    }

    private fun retriesScheduled() = ShadowLog.getLogsForTag("H5Shell").count { it.msg.startsWith("no host alive") }

    private fun shadowWebView(activity: MainActivity) = org.robolectric.Shadows.shadowOf(activity.webView)
}
