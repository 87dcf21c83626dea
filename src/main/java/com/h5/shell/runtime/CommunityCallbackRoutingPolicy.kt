/*
 * Pure decisions for routing community callbacks, with no shared state. Callers capture route and
 * renderer generations when a delivery starts, then pass them back with the current values to
 * decide whether to continue, drop or reload without the grant. The callback origin is checked
 * against the trusted manifest's allowlist, and grant navigations are kept to the source host.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest

/** Pure callback ownership and trusted origin selection policy. */
object CommunityCallbackRoutingPolicy {
    /**
     * The in-memory manifest wins only if it has the same siteKey, is at or above the signed
     * floor, is strictly newer, and has a matching authority id and trust bundle hash. For
     * example, with selection version 5 and floor 4, an in-memory version 6 with matching
     * authority wins, while version 5 does not.
     */
    internal fun durableWinner(inMemory: DomainManifest?, selection: CurrentManifestSelection): DomainManifest {
        inMemory
            ?.takeIf { manifest ->
                val authority = manifest.communityAuthority
                manifest.siteKey == selection.manifest.siteKey &&
                    manifest.version >= selection.durableSignedFloor &&
                    (
                        manifest.version > selection.manifest.version &&
                            authority != null &&
                            authority.authorityId == selection.authorityId &&
                            authority.trustBundleSha256 == selection.trustBundleSha256
                        )
            }
            ?.let { return it }
        return selection.manifest
    }
    /**
     * Zero, negative and Long.MAX_VALUE restart at 1, so generations stay positive without
     * overflowing. For example, 7 becomes 8.
     */
    fun nextGeneration(current: Long): Long =
        if (current > 0L && current != Long.MAX_VALUE) current + 1L else 1L

    /**
     * A non-positive expected generation or a null route generation never counts as current.
     */
    fun deliveryStillCurrent(
        expectedRouteGeneration: Long,
        expectedRendererGeneration: Long,
        currentRouteGeneration: Long?,
        currentRendererGeneration: Long,
    ): Boolean = expectedRouteGeneration > 0L &&
        expectedRendererGeneration > 0L &&
        currentRouteGeneration != null &&
        expectedRouteGeneration == currentRouteGeneration &&
        expectedRendererGeneration == currentRendererGeneration

    enum class GrantLoadContinuityDecision { CONTINUE, SUPERSEDED, RESTART_WITHOUT_GRANT }

    fun grantLoadContinuityDecision(
        sameActiveDelivery: Boolean,
        targetOriginMatches: Boolean,
        expectedRouteGeneration: Long,
        currentRouteGeneration: Long?,
        expectedRendererGeneration: Long,
        currentRendererGeneration: Long,
    ): GrantLoadContinuityDecision = when {
        // A route mismatch is checked first, so a stale route yields SUPERSEDED even when the
        // origin or renderer also changed.
        !sameActiveDelivery ||
            expectedRouteGeneration <= 0L ||
            currentRouteGeneration == null ||
            expectedRouteGeneration != currentRouteGeneration -> GrantLoadContinuityDecision.SUPERSEDED
        // The route is still current but the origin or renderer changed, so the load restarts
        // without the grant.
        !targetOriginMatches ||
            expectedRendererGeneration <= 0L ||
            expectedRendererGeneration != currentRendererGeneration ->
            GrantLoadContinuityDecision.RESTART_WITHOUT_GRANT
        else -> GrantLoadContinuityDecision.CONTINUE
    }

    data class Destination(val origin: String, val mayDeliverGrant: Boolean)

    fun callbackOrigin(
        encryptedSourceOrigin: String?,
        canonicalOrigin: String,
        trustedManifest: DomainManifest,
    ): String = destination(encryptedSourceOrigin, canonicalOrigin, trustedManifest).origin

    fun destination(
        encryptedSourceOrigin: String?,
        canonicalOrigin: String,
        trustedManifest: DomainManifest,
    ): Destination {
        // If building the policy throws, the allowlist is empty and the canonical origin is used
        // without a grant.
        val allowed = runCatching {
            CommunityBridgeOriginPolicy.fromTrustedManifest(trustedManifest).allowedOrigins
        }.getOrDefault(emptySet())
        // Only an allowlisted source origin may receive the grant.
        encryptedSourceOrigin?.takeIf(allowed::contains)?.let { return Destination(it, mayDeliverGrant = true) }
        return Destination(canonicalOrigin, mayDeliverGrant = false)
    }

    enum class GrantNavigationDecision { ALLOW_SAME_ORIGIN, RESTART_WITHOUT_GRANT }

    fun grantNavigationDecision(sourceOrigin: String, targetUrl: String?): GrantNavigationDecision {
        if (!CommunityBridgeOriginPolicy.isExactHttpsOrigin(sourceOrigin)) return GrantNavigationDecision.RESTART_WITHOUT_GRANT
        val host = sourceOrigin.removePrefix("https://")
        // The grant is allowed only when the target resolves to exactly the source host. Any other
        // result, including null, restarts without the grant.
        val target = FailoverNavigation.trustedHost(targetUrl, setOf(host))
        return if (target == host) GrantNavigationDecision.ALLOW_SAME_ORIGIN else GrantNavigationDecision.RESTART_WITHOUT_GRANT
    }
}
