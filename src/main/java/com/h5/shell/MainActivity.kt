/*
 * Hosts the shell's WebView and sends every top-level load through a chain of checks. chooseHost
 * probes the active manifest's hosts. continueOnHost may first capture the old host's session.
 * loadVerified proves the target against the signed manifest, and loadNative records a request
 * permit before calling loadUrl. The WebViewClient then admits or blocks main-frame requests
 * against that state, commits trust when a page finishes, restores sessions and fails over on
 * errors. The counters navigationToken, rendererGeneration, routeGeneration and documentGeneration
 * let posted and asynchronous work find out that it was superseded. Manifest changes arrive from
 * the store observer, the rescue path or the foreground refresh, and each one reinstalls the auth
 * bridge, sometimes by rebuilding the WebView.
 */
package com.h5.shell

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsetsController
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.webkit.WebViewCompat
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.ManifestCodec
import com.h5.shell.runtime.CommunityAppAuthBridge
import com.h5.shell.runtime.CommunityAppAuthFlowVault
import com.h5.shell.runtime.CommunityAppAuthMode
import com.h5.shell.runtime.CommunityAppAuthProtocol
import com.h5.shell.runtime.CommunityAppLinkPolicy
import com.h5.shell.runtime.CommunityBridgeInstallResult
import com.h5.shell.runtime.CommunityBridgeOriginPolicy
import com.h5.shell.runtime.CommunityBridgeReplacementAction
import com.h5.shell.runtime.CommunityBridgeReplacementPolicy
import com.h5.shell.runtime.CommunityCallbackRoutingPolicy
import com.h5.shell.runtime.CommunityImageChooser
import com.h5.shell.runtime.CommunityImageChooserPolicy
import com.h5.shell.runtime.CommunitySignedFinalLoadPolicy
import com.h5.shell.runtime.CommunitySignedLoadContinuityPolicy
import com.h5.shell.runtime.CommunitySignedStartupPolicy
import com.h5.shell.runtime.CommunityTeacherTelegramLinkPolicy
import com.h5.shell.runtime.CrossOriginSessionPolicy
import com.h5.shell.runtime.DomainProber
import com.h5.shell.runtime.FailoverNavigation
import com.h5.shell.runtime.FailoverPolicy
import com.h5.shell.runtime.ForegroundManifestRefreshPolicy
import com.h5.shell.runtime.MainFrameTrustState
import com.h5.shell.runtime.ManifestRefreshCoordinator
import com.h5.shell.runtime.ManifestStore
import com.h5.shell.runtime.NativeThemePolicy
import com.h5.shell.runtime.NavigationPolicy
import com.h5.shell.runtime.ResolvedNativeTheme
import com.h5.shell.runtime.ShellRealm
import com.h5.shell.runtime.ShellRealmPolicy
import com.h5.shell.runtime.SignedCommunityIdentityProof
import com.h5.shell.runtime.SignedCommunityMainFrameRequestPolicy
import com.h5.shell.runtime.SystemBarIconMode
import java.io.ByteArrayInputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The shell's one screen: a WebView on whichever host of the trusted manifest is alive, with the
 * recovery overlay while none is loaded.
 */
class MainActivity : Activity() {
    /**
     * Resolved once from the build config; the overlay, startup and refresh decisions all take
     * this realm.
     */
    internal val shellRealm: ShellRealm = ShellRealm.requireKnown(BuildConfig.SHELL_REALM)
    /**
     * Read by the recovery retry; onPageFinished resets it to INITIAL_BACKOFF_MS whenever a
     * trusted page commits.
     */
    internal var backoffMs: Long = INITIAL_BACKOFF_MS
    /**
     * Hosts that failed during factory bootstrap, in insertion order. chooseHost adds the host it
     * skipped, and nextFactoryEntry picks among the rest; this class only adds to the set.
     */
    internal val failedCommunityBootstrapHosts: MutableSet<String> = linkedSetOf()
    /**
     * Allows one recovery coroutine at a time: startRecovery returns early while this job is
     * active.
     */
    internal var retryJob: Job? = null
    internal val teacherTelegramPolicy = CommunityTeacherTelegramLinkPolicy(BuildConfig.COMMUNITY_APP_LINK_ORIGIN)

    /**
     * rebuildWebView replaces this view, so callbacks compare their view with this field to drop
     * events from a destroyed renderer.
     */
    internal lateinit var webView: WebView
        private set
    /**
     * Set by applyManifest in onCreate before any load; most methods return early while it is
     * null.
     */
    internal var manifest: DomainManifest? = null
        private set
    /**
     * continueOnHost and unadmitted in-renderer navigations increment it. Asynchronous loads
     * compare their string token with it and quit once it has moved on.
     */
    internal var navigationToken = 0
    /**
     * Written by handleReceivedValue and consumed by restoreSession on the destination's first
     * committed page. applyManifest drops it when the policy says a manifest change discards it.
     */
    internal var pendingRestore: PendingRestore? = null

    private val scope = MainScope()
    private val appLinkPolicy = CommunityAppLinkPolicy(BuildConfig.COMMUNITY_APP_LINK_ORIGIN)
    private val vault by lazy { CommunityAppAuthFlowVault(this) }
    private val keys by lazy { signingKeysOrNull() }
    private val trust = MainFrameTrustState()
    /**
     * Guards network, because shouldInterceptRequest reads and replaces it on a WebView background
     * thread while the main thread also updates it.
     */
    private val networkLock = Any()
    private lateinit var root: FrameLayout
    private lateinit var overlay: ImageView
    private lateinit var imageChooser: CommunityImageChooser
    private var policy = NavigationPolicy(emptyList())
    private var theme: ResolvedNativeTheme? = null
    /**
     * Starts at nextGeneration(0L) and advances on every rebuild; callbacks and posted blocks that
     * hold an older value treat themselves as stale.
     */
    private var rendererGeneration = CommunityCallbackRoutingPolicy.nextGeneration(0L)
    /**
     * Replaced by the result of each policy call that returns a new state, and keeps the old state
     * when a call returns null. It is reset to initial whenever rendererGeneration changes.
     */
    private var network = SignedCommunityMainFrameRequestPolicy.initial(rendererGeneration)
    /**
     * Advanced on each grant delivery so that a posted delivery can tell whether a newer one took
     * over the route.
     */
    private var routeGeneration = 0L
    /**
     * Incremented on each page start of the current view, so an image chooser answer bound to an
     * earlier document no longer matches communityImagePage.
     */
    private var documentGeneration = 0L
    /**
     * Host of the last native load; onResume refreshes the manifest from it.
     */
    private var trackedHost: String? = null
    /**
     * The view's URL at the last main-frame failure. The error page's onPageFinished compares
     * against it and is ignored; every page start clears it.
     */
    private var failedMainFrameUrl: String? = null
    /**
     * backToken counts back presses, and issuedBackToken is the last press that actually called
     * goBack. A posted back therefore runs at most once, and only when no newer press followed it.
     */
    private var backToken = 0
    private var issuedBackToken = 0
    private var customView: View? = null
    private var customViewHidden: (() -> Unit)? = null
    private var teacherGrant: CommunityTeacherTelegramLinkPolicy.Grant? = null
    /**
     * The delivery in flight. The posted grant load compares this field by identity, so replacing
     * or clearing it leaves the older post without effect.
     */
    private var activeGrantDelivery: GrantDelivery? = null
    /**
     * Elapsed-realtime start of the last foreground fetch, used to space fetches apart.
     */
    private var lastFetchStartedAtMs: Long? = null
    private var refreshJob: Job? = null
    /**
     * Unregisters the manifest store observer in onDestroy.
     */
    private var stopObserving: (() -> Unit)? = null

    /** The session captured on the host left behind, waiting for the destination's page. */
    internal class PendingRestore(
        val snapshot: CrossOriginSessionPolicy.Snapshot,
        val allowed: Set<String>,
        val host: String,
    )

    /**
     * State captured when a grant delivery is scheduled; the posted load compares these
     * generations with the current ones.
     */
    private class GrantDelivery(
        val mode: CommunityAppAuthMode,
        val intentId: String,
        val origin: String,
        val routeGeneration: Long,
        val rendererGeneration: Long,
    )

    /**
     * The order of steps matters. The view and the overlay must exist before applyManifest themes
     * them and installs the bridge on the WebView. The first load then comes from a VIEW intent,
     * else from a pending auth callback, else from a plain host selection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = FrameLayout(this)
        webView = createWebView()
        overlay = ImageView(this).apply {
            setImageResource(R.drawable.community_brand_lockup)
            scaleType = ImageView.ScaleType.CENTER
            visibility = View.GONE
        }
        root.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        setContentView(root)
        imageChooser = CommunityImageChooser(this, scope, imageChooserPage(), IMAGE_REQUEST_CODE) { block ->
            block(trustedImagePage())
        }
        /**
         * The durable selection is applied with replacing=false, because the renderer is fresh and
         * no page has loaded yet.
         */
        applyManifest(selectHostAndLoadSelection().manifest, replacing = false)
        /**
         * The observer hops to the UI thread because applying a manifest touches the window and
         * the WebView.
         */
        stopObserving = ManifestStore(this).observe { runOnUiThread { applyNewerCachedManifest() } }
        /**
         * Short-circuit order: a handled intent skips the vault callback, and only when neither
         * loaded anything does the empty resume URL select a host.
         */
        if (!handleViewIntent(intent) && !deliverLatestPendingCallback()) selectHostAndLoad("")
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest link.
        setIntent(intent)
        handleViewIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Refresh only once a trusted document is committed, and only for the host of the last
        // native load.
        if (trust.committed != null) trackedHost?.let(::refreshForeground)
    }

    override fun onDestroy() {
        // Stop the observer, the chooser and the coroutines before destroying the view, so no late
        // callback reaches a destroyed WebView.
        stopObserving?.invoke()
        imageChooser.cancel()
        scope.cancel()
        webView.destroy()
        super.onDestroy()
    }

    @Deprecated("Back goes through WebView history first")
    override fun onBackPressed() {
        // Back first leaves fullscreen, telling the page through its stored hide callback.
        if (customView != null) {
            customViewHidden?.invoke()
            hideCustomView()
            return
        }
        if (!webView.canGoBack()) {
            @Suppress("DEPRECATION")
            super.onBackPressed()
            return
        }
        // The goBack is posted; the token, view, generation and expected URL captured now let the
        // posted block check that nothing changed. For example, a second press moves backToken
        // from 3 to 4, so the block for press 3 does nothing.
        val token = ++backToken
        val view = webView
        val generation = rendererGeneration
        // With no earlier history entry URL the press is dropped.
        val expected = previousHistoryUrl() ?: return
        webView.post {
            if (CommunitySignedLoadContinuityPolicy.historyTargetStillCurrent(
                    sameInFlightBack = token == backToken,
                    traversalNotYetIssued = issuedBackToken < token,
                    sameRenderer = view === webView,
                    expectedRendererGeneration = generation,
                    currentRendererGeneration = rendererGeneration,
                    expectedTargetUrl = expected,
                    currentPreviousUrl = previousHistoryUrl(),
                )
            ) {
                // Marks this press as issued so that it cannot cause a second goBack.
                issuedBackToken = token
                webView.goBack()
            }
        }
    }

    @Deprecated("The image chooser answers through onActivityResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The chooser gets the first chance at the result; results it does not claim go to the
        // framework.
        if (!imageChooser.result(requestCode, resultCode, data)) {
            @Suppress("DEPRECATION")
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** Picks a live host of the manifest in use and loads the resume URL on it. */
    internal fun selectHostAndLoad(safeResumeUrl: String) = chooseHost(safeResumeUrl, skipHost = null)

    /**
     * Keeps the old policy so that trust can judge the tracked host under both the old and the new
     * rules. It reselects when nothing is committed yet or when the current URL no longer fits.
     */
    internal fun applyManifestAndReselectIfNeeded(accepted: DomainManifest) {
        val previousPolicy = policy
        applyManifest(accepted, replacing = true)
        val actualUrl = webView.url
        if (trust.committed == null || trust.requiresReselection(actualUrl, trackedHost, previousPolicy, policy)) {
            selectHostAndLoad(actualUrl.orEmpty())
        }
    }

    /** True when the durable selection held a newer manifest, which is then applied. */
    internal fun applyLatestCachedManifestIfNewer(): Boolean {
        val current = manifest ?: return false
        val latest = applyLatestCachedManifestSelection().manifest
        // Only a newer version of the same site key applies. For example, with current v5, a
        // latest v5 returns false and a latest v6 is applied.
        if (latest.siteKey != current.siteKey || latest.version <= current.version) return false
        applyManifestAndReselectIfNeeded(latest)
        return true
    }

    internal fun applyNewerCachedManifest() {
        applyLatestCachedManifestIfNewer()
    }

    /** The page deleted a flow through the bridge: a grant delivered for it is no longer active. */
    internal fun clearActiveCommunityGrantDelivery(mode: CommunityAppAuthMode, intentId: String, origin: String) {
        val active = activeGrantDelivery ?: return
        // All three fields must match; a delete for any other flow leaves the active delivery in
        // place.
        if (active.mode == mode && active.intentId == intentId && active.origin == origin) activeGrantDelivery = null
    }

    /**
     * Identity of the current page. trustedImagePage takes it twice and requires both to be equal,
     * so a navigation, a page start or a rebuild in between makes the check fail.
     */
    internal fun communityImagePage(): CommunityImageChooserPolicy.Page = CommunityImageChooserPolicy.Page(
        renderer = rendererGeneration,
        document = documentGeneration,
        url = webView.url.orEmpty(),
        manifestVersion = manifest?.version ?: 0,
    )

    /** Loads [target] once the signed manifest's exact-load proof admits it; factory targets load at once. */
    internal fun loadVerified(active: DomainManifest, target: String, token: String) {
        // A factory bootstrap manifest skips the proof, and its targets load directly.
        if (CommunitySignedStartupPolicy.isFactoryBootstrap(active)) {
            loadNative(target)
            return
        }
        scope.launch {
            // Runs on IO because it reads the stored signed selection and probes the network. The
            // decision supplies the manifest and the canonical-recovery flag that the proof is
            // checked against.
            val proven = withContext(Dispatchers.IO) {
                val decision = CommunitySignedFinalLoadPolicy.decide(active, loadSignedCommunityMainFrameSelection(), target)
                val probe = CommunitySignedStartupPolicy.exactLoadProbe(decision.manifest, target, decision.canonicalRecovery)
                // A probe counts only when its origin answers; the proof then binds that manifest
                // version to that host.
                val proof = probe?.takeIf(::probeOriginAlive)
                    ?.let { SignedCommunityIdentityProof(decision.manifest.version, it.host) }
                CommunitySignedLoadContinuityPolicy.acceptsIdentityProof(
                    decision.manifest, target, isGrantDelivery = false, canonicalRecovery = decision.canonicalRecovery, proof = proof,
                )
            }
            // A navigation started meanwhile changed the token, so this result is dropped without
            // loading or recovering.
            if (token != navigationToken.toString()) return@launch
            // A target that is not proven goes into recovery instead of loading.
            if (proven) loadNative(target) else startRecovery(target)
        }
    }

    /**
     * Shared by host selection and failover; skipHost names the host that just failed.
     */
    private fun chooseHost(resumeUrl: String, skipHost: String?) {
        val active = manifest ?: return
        // The teacher token belongs to its one load: a failover or reselect from the entry document drops it.
        val safeResumeUrl = if (teacherTelegramPolicy.isEntryDocument(resumeUrl)) teacherTelegramPolicy.entryUrl else resumeUrl
        // Until a trusted document commits, the overlay covers the WebView during selection.
        if (trust.committed == null) showRecoveryOverlay(active)
        // Factory bootstrap walks its entries without probing, remembering each failed host; once
        // every entry has failed, recovery starts.
        if (CommunitySignedStartupPolicy.isFactoryBootstrap(active)) {
            skipHost?.let(failedCommunityBootstrapHosts::add)
            val entry = CommunitySignedStartupPolicy.nextFactoryEntry(active, failedCommunityBootstrapHosts)
            if (entry == null) startRecovery(safeResumeUrl) else continueOnHost(active, entry.host, safeResumeUrl)
            return
        }
        scope.launch {
            // Races the manifest's hosts against each other, leaving out the failed one.
            val entry = DomainProber.firstAliveRaced(active, skipHost = skipHost, strictSiteKey = true)
            // A manifest applied while the probe ran makes this result stale, so it is dropped.
            if (manifest !== active) return@launch
            if (entry == null) startRecovery(safeResumeUrl) else continueOnHost(active, entry.host, safeResumeUrl)
        }
    }

    /** Moving from a live trusted document to another host first captures its session. */
    private fun continueOnHost(active: DomainManifest, host: String, safeResumeUrl: String) {
        // A null target ends the move without loading anything.
        val target = FailoverNavigation.targetUrl(host, safeResumeUrl, DomainProber.originHostSet(active)) ?: return
        // Each move takes a fresh token, so any older load still pending sees the mismatch and
        // stops.
        val token = (++navigationToken).toString()
        val allowed = CrossOriginSessionPolicy.transferableOriginHosts(active)
        val source = webView.url
        val sourceHost = CrossOriginSessionPolicy.trustedOriginHost(source, allowed)
        // A capture script exists only when the current page is on a transferable origin and the
        // policy wants a capture for this move.
        val script = sourceHost
            ?.takeIf { CrossOriginSessionPolicy.shouldCapture(source, host, allowed) }
            ?.let(CrossOriginSessionPolicy::captureScript)
        if (sourceHost == null || script == null) {
            loadVerified(active, target, token)
            return
        }
        // The flag is shared by the JavaScript callback and the timeout below.
        val callback = MainActivityValueCallback(Ref.BooleanRef(), this, active, host, target, token, webView, sourceHost, allowed)
        webView.evaluateJavascript(script, callback)
        // If the page never answers within 1500 ms, null is delivered and the move still loads
        // through handleReceivedValue.
        webView.postDelayed({ callback.onReceiveValue(null) }, CAPTURE_TIMEOUT_MS)
    }

    /**
     * Every native load needs a permit first. When permitNativeLoad returns null, the return
     * leaves both the lock and the method, and nothing loads.
     */
    private fun loadNative(url: String) {
        val active = manifest ?: return
        synchronized(networkLock) {
            network = SignedCommunityMainFrameRequestPolicy.permitNativeLoad(
                network, rendererGeneration, url, SystemClock.elapsedRealtime(),
            ) ?: return
        }
        // Records the request so that trust can judge the later page start and finish against it.
        trust.recordLoadRequested(url, active, policy)
        trackedHost = DomainProber.hostOf(url)
        Log.i(TAG, "load $url")
        webView.loadUrl(url)
    }

    /** No host is alive: try the rally rescue, else wait and select again. */
    private fun startRecovery(safeResumeUrl: String) {
        manifest?.let(::showRecoveryOverlay)
        // A running job already covers recovery, and later calls keep their resume URL only for
        // the overlay.
        if (retryJob?.isActive == true) return
        retryJob = scope.launch {
            val active = manifest ?: return@launch
            val winner = withContext(Dispatchers.IO) {
                // Without signing keys no rescue is tried, and winner stays null.
                keys?.let { rescueCandidate(it, active) }?.let { winnerManifest(it, active) }
            }
            // Only a strictly newer manifest ends recovery. For example, with active v7, a rescued
            // v7 still retries with backoff.
            if (winner != null && winner.version > active.version) {
                // Cleared before applying because applying may reselect and reach startRecovery
                // again, which would otherwise see this job as active and return.
                retryJob = null
                Log.i(TAG, "rescue applied manifest ${winner.version}")
                applyManifestAndReselectIfNeeded(winner)
                return@launch
            }
            Log.i(TAG, "no host alive, rescue found no newer manifest; retry in $backoffMs ms")
            retryWithBackoff(immediate = false, safeResumeUrl = safeResumeUrl)
        }
    }

    private fun showRecoveryOverlay(active: DomainManifest) {
        // The realm and the manifest decide whether to show it; this only ever shows the overlay,
        // and onPageFinished hides it.
        if (CommunitySignedStartupPolicy.shouldShowRecoveryOverlay(shellRealm, active)) overlay.visibility = View.VISIBLE
    }

    private fun mainFrameFailed(view: WebView, failedUrl: String) {
        // Drops the outstanding entry for the failed URL, keeping the old state when the policy
        // returns null.
        synchronized(networkLock) {
            SignedCommunityMainFrameRequestPolicy.clearOutstandingForTerminalRequest(network, rendererGeneration, failedUrl)
                ?.let { network = it }
        }
        val failedHost = DomainProber.hostOf(failedUrl) ?: return
        // Remembered so that the error page's onPageFinished is not taken as a loaded host.
        failedMainFrameUrl = view.url
        Log.i(TAG, "main frame failed on $failedHost")
        // Resumes at the view's URL while it is still on the failed host, else at the failed URL;
        // either way that host is skipped. For example, a failed a.example load from a page on
        // b.example resumes at the failed URL.
        val resume = view.url?.takeIf { DomainProber.hostOf(it) == failedHost } ?: failedUrl
        chooseHost(resume, skipHost = failedHost)
    }

    private fun applyManifest(accepted: DomainManifest, replacing: Boolean) {
        val previous = manifest
        // Trust and the pending restore are judged against the previous manifest before the field
        // changes.
        trust.onManifestReplacement(previous, accepted)
        if (CrossOriginSessionPolicy.shouldDiscardForManifestChange(previous, accepted)) pendingRestore = null
        manifest = accepted
        // The navigation policy is rebuilt from each accepted manifest, and
        // applyManifestAndReselectIfNeeded compares it with the old one.
        policy = NavigationPolicy.fromTrustedManifest(accepted)
        // Resolves the manifest's native theme together with the previously resolved theme.
        applyTheme(NativeThemePolicy.resolve(accepted.nativeTheme, theme))
        // Bridge origins come from the manifest, so every manifest change reinstalls the bridge.
        installBridge(replacing)
    }

    private fun applyTheme(resolved: ResolvedNativeTheme) {
        theme = resolved
        window.statusBarColor = resolved.statusBarColor
        window.navigationBarColor = resolved.navigationBarColor
        root.setBackgroundColor(resolved.surfaceColor)
        overlay.setBackgroundColor(resolved.surfaceColor)
        // lightBars masks both flags, and appearance sets each flag only for DARK icons. For
        // example, dark status icons with light navigation icons give APPEARANCE_LIGHT_STATUS_BARS
        // alone and clear the navigation flag.
        val lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        val appearance =
            (if (resolved.statusBarIconMode == SystemBarIconMode.DARK) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0) or
                (if (resolved.navigationBarIconMode == SystemBarIconMode.DARK) WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS else 0)
        window.insetsController?.setSystemBarsAppearance(appearance, lightBars)
    }

    private fun installBridge(replacing: Boolean) {
        val active = manifest ?: return
        // When origins cannot be built from the manifest, the install counts as FAILED.
        val origins = runCatching { CommunityBridgeOriginPolicy.fromTrustedManifest(active) }.getOrNull()
        val result = if (origins == null) {
            CommunityBridgeInstallResult.FAILED
        } else {
            CommunityAppAuthBridge.install(
                webView,
                origins,
                vault,
                onDeleteAttempt = if (replacing) installCommunityBridgeOriginsResult() else configureWebViewInstalledClearGrant(),
            )
        }
        // The install result and the replacing flag choose one of three actions: keep the new
        // rules, remove the listener, or rebuild the renderer.
        when (CommunityBridgeReplacementPolicy.action(result, replacing)) {
            CommunityBridgeReplacementAction.USE_NEW_RULES -> Unit
            CommunityBridgeReplacementAction.DISABLE_ON_FRESH_RENDERER ->
                WebViewCompat.removeWebMessageListener(webView, CommunityAppAuthProtocol.BRIDGE_OBJECT_NAME)
            CommunityBridgeReplacementAction.REBUILD_EXISTING_RENDERER -> rebuildWebView()
        }
    }

    /**
     * Replaces the renderer entirely, then reselects a host at the URL the old view showed.
     */
    private fun rebuildWebView() {
        val resume = webView.url.orEmpty()
        root.removeView(webView)
        webView.destroy()
        // Advancing the generation makes every permit, posted block and chrome client tied to the
        // old view stale.
        rendererGeneration = CommunityCallbackRoutingPolicy.nextGeneration(rendererGeneration)
        // The request state starts over for the new generation under the same lock that the
        // interceptor uses.
        synchronized(networkLock) { network = SignedCommunityMainFrameRequestPolicy.initial(rendererGeneration) }
        webView = createWebView()
        // Index 0 keeps the overlay and any custom view above the new WebView.
        root.addView(webView, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // The bridge is installed as fresh because this renderer has never loaded a page.
        installBridge(replacing = false)
        selectHostAndLoad(resume)
    }

    /**
     * The chrome client is stamped with the generation current at creation, so requests from an
     * old renderer are recognized.
     */
    private fun createWebView(): WebView = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = ShellWebViewClient()
        webChromeClient = ShellChromeClient(rendererGeneration)
    }

    private fun refreshForeground(host: String) {
        // Skipped when the realm has no remote refresh, when a refresh is already running, or when
        // the spacing delay has not passed yet.
        if (!ShellRealmPolicy.supportsRemoteManifestRefresh(shellRealm) || refreshJob?.isActive == true ||
            ForegroundManifestRefreshPolicy.delayBeforeNextFetch(SystemClock.elapsedRealtime(), lastFetchStartedAtMs) > 0L
        ) return
        val baseline = manifest ?: return
        val trustKeys = keys ?: return
        // Stamped before the fetch, so a fetch that fails also counts toward the spacing.
        lastFetchStartedAtMs = SystemClock.elapsedRealtime()
        refreshJob = scope.launch {
            // The shared mutex serializes this refresh with other refreshes. The envelope is
            // checked against the manifest in use when this refresh began.
            val result = ManifestRefreshCoordinator.mutex.withLock {
                val response = withContext(Dispatchers.IO) { runForegroundResponse(host) } ?: return@withLock null
                acceptEnvelope(trustKeys, response, baseline).also {
                    if (it is ManifestCodec.Result.Accept) storeAndApplyManifest(response, it.manifest, baseline)
                }
            }
            // Logs the codec result, or "fetch failed" when no response arrived.
            Log.i(TAG, "foreground refresh from $host: ${result ?: "fetch failed"}")
        }
    }

    /**
     * True when the intent was taken as a teacher link, an auth callback or a recovery hint;
     * onCreate then skips the default load.
     */
    private fun handleViewIntent(intent: Intent?): Boolean {
        if (intent?.action != Intent.ACTION_VIEW) return false
        val url = intent.dataString ?: return false
        if (teacherTelegramPolicy.hasGrantFragment(url)) {
            startTeacher(url)
            return true
        }
        return handleAppLink(url)
    }

    private fun startTeacher(url: String) {
        val grant = teacherTelegramPolicy.capture(url)
        // A refused link still starts a first load when nothing is committed yet.
        if (grant == null) {
            Log.i(TAG, "teacher link refused")
            if (trust.committed == null) selectHostAndLoad("")
            return
        }
        // A newer link discards the older grant; the older coroutine sees teacherGrant changed and
        // stops.
        teacherGrant?.discard()
        teacherGrant = grant
        scope.launch {
            // The reachability check runs on IO, and the result counts only while this grant is
            // still the current one.
            val alive = withContext(Dispatchers.IO) { startTeacherAlive() }
            if (teacherGrant !== grant) return@launch
            teacherGrant = null
            if (alive) {
                // The one load that carries the token: the site reads it from the link's own fragment.
                loadNative("${teacherTelegramPolicy.entryUrl}#token=${grant.consume()}")
            } else {
                // The unused grant is discarded when the site is not reachable, and a host is
                // selected without it.
                grant.discard()
                selectHostAndLoad("")
            }
        }
    }

    private fun handleAppLink(url: String): Boolean {
        val callback = appLinkPolicy.parse(url)
        if (callback == null) {
            // Not a callback: a recognized recovery hint loads the restart page, and anything else
            // is left unhandled.
            val hint = appLinkPolicy.recoveryHint(url) ?: return false
            loadRestartRequired(hint.mode, hint.intentId?.let { vault.partnerIdForRecovery(hint.mode, it) })
            return true
        }
        // An accepted capture goes to its recorded source origin; every other outcome loads the
        // restart page with whatever partner id the vault can recover.
        when (val captured = vault.captureCallback(callback, System.currentTimeMillis())) {
            is CommunityAppAuthFlowVault.CaptureResult.Accepted -> deliverGrant(captured.record.sourceOrigin, callback)
            is CommunityAppAuthFlowVault.CaptureResult.RestartRequired -> loadRestartRequired(callback.mode, captured.partnerId)
            CommunityAppAuthFlowVault.CaptureResult.StorageUnavailable ->
                loadRestartRequired(callback.mode, vault.partnerIdForRecovery(callback.mode, callback.intentId))
        }
        return true
    }

    private fun deliverLatestPendingCallback(): Boolean {
        // Resumes a callback that the vault still holds. Any missing part returns false, so
        // onCreate falls back to host selection.
        val record = vault.latestPendingCallback(System.currentTimeMillis()) ?: return false
        val mode = CommunityAppAuthMode.fromWire(record.flow.mode) ?: return false
        val grantCode = record.callbackGrantCode ?: return false
        deliverGrant(record.sourceOrigin, CommunityAppLinkPolicy.Callback(mode, record.flow.intentId, grantCode))
        return true
    }

    private fun loadRestartRequired(mode: CommunityAppAuthMode, partnerId: String?) {
        loadNative(appLinkPolicy.restartRequiredUrl(mode, partnerId))
    }

    /** The callback loads on the page's own origin, while its route and renderer are still current. */
    private fun deliverGrant(sourceOrigin: String?, callback: CommunityAppLinkPolicy.Callback) {
        val active = manifest ?: return
        // Routing uses the durable winner of the manifest in use and the stored selection.
        val trusted = CommunityCallbackRoutingPolicy.durableWinner(active, selectHostAndLoadSelection())
        val destination = CommunityCallbackRoutingPolicy.destination(sourceOrigin, BuildConfig.COMMUNITY_APP_LINK_ORIGIN, trusted)
        val url = callback.canonicalUrl(destination.origin)
        // The restart page at the same destination origin, without the grant.
        fun restart() = loadNative(
            appLinkPolicy.restartRequiredUrlAt(destination.origin, callback.mode, vault.partnerIdForRecovery(callback.mode, callback.intentId)),
        )
        // The grant goes only to a destination allowed to receive it and only through a
        // same-origin navigation; otherwise the restart page loads.
        if (!destination.mayDeliverGrant ||
            CommunityCallbackRoutingPolicy.grantNavigationDecision(destination.origin, url) !=
            CommunityCallbackRoutingPolicy.GrantNavigationDecision.ALLOW_SAME_ORIGIN
        ) {
            restart()
            return
        }
        // A new route generation plus a delivery snapshot, both rechecked inside the post.
        routeGeneration = CommunityCallbackRoutingPolicy.nextGeneration(routeGeneration)
        val delivery = GrantDelivery(callback.mode, callback.intentId, destination.origin, routeGeneration, rendererGeneration)
        activeGrantDelivery = delivery
        // Posting lets a newer delivery or a rebuild in the meantime supersede this one.
        webView.post {
            val decision = CommunityCallbackRoutingPolicy.grantLoadContinuityDecision(
                sameActiveDelivery = activeGrantDelivery === delivery,
                targetOriginMatches = FailoverNavigation.trustedHost(url, DomainProber.originHostSet(trusted)) ==
                    delivery.origin.removePrefix("https://"),
                expectedRouteGeneration = delivery.routeGeneration,
                currentRouteGeneration = activeGrantDelivery?.routeGeneration,
                expectedRendererGeneration = delivery.rendererGeneration,
                currentRendererGeneration = rendererGeneration,
            )
            when (decision) {
                CommunityCallbackRoutingPolicy.GrantLoadContinuityDecision.CONTINUE -> loadNative(url)
                CommunityCallbackRoutingPolicy.GrantLoadContinuityDecision.RESTART_WITHOUT_GRANT -> restart()
                // A newer delivery owns the route, so nothing loads.
                CommunityCallbackRoutingPolicy.GrantLoadContinuityDecision.SUPERSEDED -> Unit
            }
        }
    }

    /** The page asking for images is committed, trusted, and on the durable manifest's version. */
    private suspend fun trustedImagePage(): CommunityImageChooserPolicy.Page {
        // Snapshot first, then the IO read, then a recheck. The page must be committed, classified
        // as shell or community, on the durable winner's version and unchanged during the read;
        // otherwise check throws.
        val page = communityImagePage()
        val selection = withContext(Dispatchers.IO) { imageChooserDurableSelection() }
        val active = checkNotNull(manifest)
        val decision = policy.classifyMainFrame(page.url)
        check(
            trust.committed != null &&
                (decision is NavigationPolicy.Decision.StayInShell || decision is NavigationPolicy.Decision.StayInCommunity) &&
                CommunityCallbackRoutingPolicy.durableWinner(active, selection).version == page.manifestVersion &&
                page == communityImagePage(),
        ) { "image chooser needs a trusted page" }
        return page
    }

    private fun restoreSession(url: String) {
        // Restores at most once: pending is cleared before the script runs, so a repeated finish
        // cannot restore twice.
        val pending = pendingRestore ?: return
        if (!CrossOriginSessionPolicy.isRestoreDestination(url, setOf(pending.host))) return
        pendingRestore = null
        // A null script ends the restore without running anything.
        val script = CrossOriginSessionPolicy.restoreScript(pending.snapshot, pending.allowed) ?: return
        val view = webView
        view.evaluateJavascript(script) { result ->
            if (view === webView && CrossOriginSessionPolicy.shouldReloadAfterRestore(result, view.url, pending.host)) view.reload()
        }
    }

    private fun openExternal(url: String) {
        // An exception from starting the activity, such as no handler, is swallowed.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)) }
    }

    private fun previousHistoryUrl(): String? {
        // The history entry just before the current one; onBackPressed compares it before and
        // after its post.
        val history = webView.copyBackForwardList()
        return history.getItemAtIndex(history.currentIndex - 1)?.url
    }

    private fun hideCustomView() {
        customView?.let(root::removeView)
        customView = null
        customViewHidden = null
    }

    private inner class ShellWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations are never overridden here.
            if (!request.isForMainFrame) return false
            val url = request.url.toString()
            // Grant links are cancelled inside the page; they are acted on only through a VIEW
            // intent.
            if (teacherTelegramPolicy.hasGrantFragment(url)) return true
            return when (val decision = policy.classifyMainFrame(url)) {
                NavigationPolicy.Decision.StayInShell,
                NavigationPolicy.Decision.StayInCommunity,
                -> {
                    // A stay decision needs a host; without one the navigation is cancelled.
                    val host = DomainProber.hostOf(url) ?: return true
                    val admitted = synchronized(networkLock) {
                        SignedCommunityMainFrameRequestPolicy.admitsHostForInRendererNavigation(
                            network, rendererGeneration, host, SystemClock.elapsedRealtime(),
                        )
                    }
                    // Without admission, WebView's own navigation is cancelled and redone as a
                    // verified native load under a fresh token. For example, admitted false
                    // returns true.
                    if (!admitted) manifest?.let { loadVerified(it, url, (++navigationToken).toString()) }
                    !admitted
                }
                is NavigationPolicy.Decision.OpenExternal -> {
                    openExternal(decision.url)
                    true
                }
                NavigationPolicy.Decision.Consume -> true
            }
        }

        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            val url = request.url.toString()
            // Runs on a WebView background thread, hence the lock. A pending permit is consumed by
            // the request it allowed, inside the same locked step.
            val decision = synchronized(networkLock) {
                val now = SystemClock.elapsedRealtime()
                SignedCommunityMainFrameRequestPolicy.requestDecision(
                    shellRealm, network, rendererGeneration, request.isForMainFrame, request.method, url, now,
                ).also {
                    if (it == SignedCommunityMainFrameRequestPolicy.Decision.ALLOW_PENDING) {
                        SignedCommunityMainFrameRequestPolicy.consumePendingPermit(network, rendererGeneration, url, now)
                            ?.let { consumed -> network = consumed }
                    }
                }
            }
            if (decision != SignedCommunityMainFrameRequestPolicy.Decision.BLOCK) return null
            Log.i(TAG, "blocked main-frame request $url")
            // A blocked main-frame request receives an empty text body; null lets any other
            // request go to the network.
            return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            if (view !== webView) return
            // A new document begins: image pages bound to the old one stop matching, and the
            // failure marker is cleared.
            documentGeneration++
            failedMainFrameUrl = null
            synchronized(networkLock) {
                SignedCommunityMainFrameRequestPolicy.commitStartedNavigation(
                    network, rendererGeneration, url, SystemClock.elapsedRealtime(),
                )?.let { network = it }
            }
            // A revoked start stops the page, quarantines trust, shows the safe blank page and
            // reselects from scratch.
            if (trust.onPageStarted(url, manifest, policy) == MainFrameTrustState.StartDecision.REVOKED) {
                Log.i(TAG, "revoked start $url")
                trust.enterQuarantine()
                view.stopLoading()
                view.loadUrl(MainFrameTrustState.SAFE_BLANK_URL)
                selectHostAndLoad("")
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            // An error page is not a host loaded.
            if (view !== webView || url == null || url == failedMainFrameUrl) return
            // Trust commits only when this finish matches its expectation; otherwise nothing below
            // runs.
            trust.onPageFinished(url, manifest, policy)
            if (trust.committed?.url != url) return
            // A trusted page ends recovery: the overlay is hidden, the backoff is reset, the
            // pending session is restored, and a foreground refresh follows.
            overlay.visibility = View.GONE
            backoffMs = INITIAL_BACKOFF_MS
            restoreSession(url)
            // The clean workspace drops the token's entry document from history.
            if (teacherTelegramPolicy.isCleanWorkspace(url)) webView.clearHistory()
            DomainProber.hostOf(url)?.let(::refreshForeground)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only main-frame errors of the current view fail over.
            if (view === webView && request.isForMainFrame) mainFrameFailed(view, request.url.toString())
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // HTTP errors fail over only for statuses the policy picks.
            if (view === webView && request.isForMainFrame &&
                FailoverPolicy.shouldFailoverOnHttpStatus(errorResponse.statusCode)
            ) {
                mainFrameFailed(view, request.url.toString())
            }
        }
    }

    private inner class ShellChromeClient(private val generation: Long) : WebChromeClient() {
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            (policy.classifyNewWindow(view.hitTestResult.extra) as? NavigationPolicy.Decision.OpenExternal)
                ?.let { openExternal(it.url) }
            return false
        }

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // Trust decides whether fullscreen is allowed. On acceptance any existing custom view
            // is removed, and the new one is added above everything.
            trust.routeFullscreenRequest(
                isCurrentRenderer = generation == rendererGeneration,
                actualUrl = webView.url,
                manifest = manifest,
                policy = policy,
                onRejected = customViewHiddenReference(callback),
                onAccepted = {
                    hideCustomView()
                    customView = view
                    customViewHidden = customViewHiddenReference(callback)
                    root.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                },
            )
        }

        override fun onHideCustomView() = hideCustomView()

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean = imageChooser.show(filePathCallback, fileChooserParams)
    }

    internal companion object {
        const val TAG = "H5Shell"
        const val INITIAL_BACKOFF_MS = 2_000L
        /**
         * CAPTURE_TIMEOUT_MS bounds the session capture, and IMAGE_REQUEST_CODE ties
         * onActivityResult to the chooser.
         */
        const val CAPTURE_TIMEOUT_MS = 1_500L
        const val IMAGE_REQUEST_CODE = 0x4100
    }
}
