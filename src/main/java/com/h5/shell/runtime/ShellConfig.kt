package com.h5.shell.runtime

import android.content.Context
import com.h5.shell.BuildConfig
import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.protocol.CommunityStrictJsonWire
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.ManifestCodec
import com.h5.shell.protocol.SigningKeys
import com.h5.shell.protocol.SiteKeyPolicy
import kotlinx.serialization.json.Json

/**
 * Reads bundled APK assets and chooses the manifest to run with before any network I/O. Every
 * realm-dependent choice keys off the compiled-in SHELL_REALM.
 */
object ShellConfig {
    private const val ASSET_FACTORY_MANIFEST = "factory_manifest.json"
    private const val ASSET_SIGNING_KEYS = "signing_keys.json"
    private const val ASSET_COMMUNITY_TRUST = "community_shell_trust.json"
    private const val ASSET_COMMUNITY_FACTORY_CONTROL = "community_factory_control.json"
    private const val SHELL_REALM = "community_signed"
    private const val SITE_ID = "community"
    private const val APP_LINK_ORIGIN = BuildConfig.COMMUNITY_APP_LINK_ORIGIN
    /** Largest bundled control file that is handed to the strict parser. */
    private const val MAX_FACTORY_CONTROL_BYTES = 384 * 1024
    private val json = Json { ignoreUnknownKeys = true }

    /** Community control files are decoded strictly: unknown fields are
     *  rejected rather than ignored. */
    private val strictCommunityJson = Json { ignoreUnknownKeys = false }

    fun factoryManifest(context: Context): DomainManifest {
        val text = context.applicationContext.assets.open(ASSET_FACTORY_MANIFEST)
            .use { String(it.readBytes(), Charsets.UTF_8) }
        val decoded = json.decodeFromString(DomainManifest.serializer(), text)
        val factoryRealm = ShellRealm.requireKnown(SHELL_REALM)
        if (!SiteKeyPolicy.isCompatibleFactoryIdentity(SITE_ID, decoded.siteKey) ||
            !ShellRealmPolicy.acceptsFactoryManifest(factoryRealm, decoded)
        ) {
            // This throws IllegalStateException, so startup fails instead of running on a manifest
            // whose identity disagrees with the APK.
            error("APK trust identity does not match its factory manifest")
        }
        if (factoryRealm == ShellRealm.COMMUNITY_SIGNED) {
            // The app-link scheme is compiled as https in the community realm.
            val appLinkHost = APP_LINK_ORIGIN.removePrefix("https://")
            // Equal schemes are part of the invariant, not a formatting detail:
            // an https link must never make http the factory recovery shape.
            val hasCanonicalAppLinkOrigin =
                APP_LINK_ORIGIN == "https://$appLinkHost" &&
                decoded.entries.any { entry ->
                    DomainProber.isNavigationCandidate(entry) &&
                        DomainProber.kindOf(entry) == DomainProber.Kind.ORIGIN &&
                        entry.host == appLinkHost
                }
            check(hasCanonicalAppLinkOrigin) {
                "Community factory must retain the canonical App Link origin"
            }
        }
        return decoded
    }

    fun signingKeys(context: Context): SigningKeys {
        val realm = ShellRealm.requireKnown(SHELL_REALM)
        val asset = if (realm == ShellRealm.COMMUNITY_SIGNED) ASSET_COMMUNITY_TRUST else ASSET_SIGNING_KEYS
        val text = context.applicationContext.assets.open(asset).use { String(it.readBytes(), Charsets.UTF_8) }
        // Community trust is bound to the app-link origin; other realms use the
        // plain signing key format.
        return if (realm == ShellRealm.COMMUNITY_SIGNED) {
            SigningKeys.fromCommunityTrustJson(text, APP_LINK_ORIGIN)
        } else {
            SigningKeys.fromJson(text)
        }
    }

    /** Best currently available material before any origin I/O: the cache
     *  if present, otherwise the APK factory. */
    fun currentManifest(context: Context): DomainManifest {
        return currentManifestSelection(context).manifest
    }

    internal fun currentManifestSelection(context: Context): CurrentManifestSelection {
        val factory = factoryManifest(context)
        val realm = ShellRealm.requireKnown(SHELL_REALM)

        // Realms without remote refresh always use the factory manifest.
        if (!ShellRealmPolicy.supportsRemoteManifestRefresh(realm)) {
            return CurrentManifestSelection(factory)
        }

        val cache = ManifestStore(context)
        if (realm != ShellRealm.COMMUNITY_SIGNED) {
            val cached = cache.get()
            // An equal version keeps the cache; only a strictly older factory version loses to it.
            val current = if (cached == null || cached.siteKey != factory.siteKey ||
                cached.version < factory.version
            ) {
                // A missing, foreign or older cache is replaced by the factory.
                cache.put(factory)
                factory
            } else {
                cached
            }
            return CurrentManifestSelection(current)
        }

        // A failure to load keys leaves keys null. Then no stored response is revalidated, bundled
        // control is skipped and durable state is EMPTY.
        val keys = runCatching { signingKeys(context) }.getOrNull()
        val trust = keys?.communityTrust
        // The floor is read before anything in this call writes, so later commits cannot move the
        // bar the stored response is judged against.
        val durableBeforeAttempt = trust?.let { cache.signedDurableState(it.authorityId, it.trustBundleSha256) }
            ?: CommunitySignedDurableState.EMPTY
        val durableFloorBeforeAttempt = durableBeforeAttempt.floorVersion
        var current = CommunitySignedStartupPolicy.recoveryFactory(
            factory = factory,
            canonicalOrigin = APP_LINK_ORIGIN,
            durableSignedFloor = durableFloorBeforeAttempt
        )
        val signedResponse = cache.getSignedResponse()
        val durableWasRestoredByExpectedIdentity = trust != null &&
            signedResponse != null &&
            cache.isExactDurableSignedResponse(
                response = signedResponse,
                authorityId = trust.authorityId,
                trustBundleSha256 = trust.trustBundleSha256
            )

        val cachedResponse = signedResponse
            ?.takeIf {
                keys != null &&
                    it.manifestVersion >= durableFloorBeforeAttempt
            }
        val revalidated = cachedResponse?.let {
            // Using the stored response's own version as the minimum means revalidation can never
            // accept anything older than what was stored.
            ManifestCodec.accept(
                keys = checkNotNull(keys),
                envelope = it.envelope,
                cached = factory,
                declaredManifestVersion = it.manifestVersion,
                allowUntrustedWallClockCommunityLkg = durableWasRestoredByExpectedIdentity &&
                    ShellRealmPolicy.keepsExpiredLastKnownGood(realm)
            )
        }
        when (revalidated) {
            is ManifestCodec.Result.Accept -> {
                if (!cache.commitRevalidatedSignedResponse(
                        response = checkNotNull(cachedResponse),
                        manifest = revalidated.manifest
                    )
                ) {
                    // A concurrent update superseded the just-evaluated state.
                    // Use the factory for this launch; the next read loads the
                    // newer snapshot instead of erasing it with stale work.
                }
                else current = revalidated.manifest
            }
            // A stored response below the durable floor is not durable trust.
            null -> if (keys != null && signedResponse != null) {
                cache.clearInvalidSignedResponse()
            }
            // Authentically expired control emergency-opens rather than mutating
            // the positive cache. Other rejected material is not durable trust.
            is ManifestCodec.Result.Rejected -> {
                if (revalidated.reason != ManifestCodec.Reject.COMMUNITY_EXPIRED) {
                    cache.clearInvalidSignedResponse()
                }
            }
        }

        // A bundled release control file is local state, not origin polling.
        val bundledControl = readBundledCommunityControl(context)
        if (keys != null && bundledControl != null) {
            // The bundled control is judged against current, which may already be the revalidated
            // cache, not just the factory.
            when (val accepted = ManifestCodec.accept(
                keys = checkNotNull(keys),
                envelope = bundledControl.envelope,
                cached = current,
                declaredManifestVersion = bundledControl.manifestVersion
            )) {
                is ManifestCodec.Result.Accept -> {
                    // The write is conditional on the store's highest version still equalling
                    // current.version. If another writer moved it, this launch keeps current.
                    if (cache.putSignedIfNewer(
                            response = bundledControl,
                            manifest = accepted.manifest,
                            verifiedBaselineVersion = current.version
                        )
                    ) current = accepted.manifest
                }
                is ManifestCodec.Result.Rejected -> Unit
            }
        }
        // The floor is read again because the bundled-control commit above may have raised it.
        val durableState = trust?.let { cache.signedDurableState(it.authorityId, it.trustBundleSha256) }
            ?: CommunitySignedDurableState.EMPTY
        val durableFloorAfterRefresh = durableState.floorVersion
        // This final pass keeps the returned manifest from falling below the refreshed floor,
        // whichever branch produced current.
        current = CommunitySignedStartupPolicy.floorSafeSelection(
            factory = factory,
            selected = current,
            canonicalOrigin = APP_LINK_ORIGIN,
            finalDurableSignedFloor = durableFloorAfterRefresh
        )
        return CurrentManifestSelection(
            manifest = current,
            durableSignedFloor = durableFloorAfterRefresh,
            authorityId = trust?.authorityId,
            trustBundleSha256 = trust?.trustBundleSha256,
            // A durable floor above a manifest without community authority
            // marks community control that is newer than what was selected.
            canonicalRecovery = current.communityAuthority == null &&
                durableFloorAfterRefresh > current.version
        )
    }

    /** Reads the compiled-in origin response and strictly parses it before the
     *  ordinary structural decoder sees it. An absent, oversized or malformed
     *  file returns null. */
    private fun readBundledCommunityControl(context: Context): AppDomainsResponse? {
        // A missing asset makes open throw, and runCatching turns that into null like any other
        // failure.
        return runCatching {
            context.applicationContext.assets.open(ASSET_COMMUNITY_FACTORY_CONTROL)
                .use { input ->
                    val bytes = input.readBytes()
                    // The bound is 384 * 1024 = 393216 bytes, checked after the full read. The
                    // return is non-local from this function, and use still closes the stream.
                    if (bytes.size > MAX_FACTORY_CONTROL_BYTES) return null
                    // A strict-wire rejection yields null before the serializer is ever reached.
                    val canonical = CommunityStrictJsonWire.decode(bytes) ?: return null
                    strictCommunityJson.decodeFromString(AppDomainsResponse.serializer(), canonical)
                }
        }.getOrNull()
    }
}
