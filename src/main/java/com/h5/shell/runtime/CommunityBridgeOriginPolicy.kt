package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest
import java.net.URI
import java.util.Locale

/**
 * Accepts only exact canonical HTTPS origins, without a path, query, fragment, userinfo, or
 * custom port.
 */
internal class CommunityBridgeOriginPolicy private constructor(
    val allowedOrigins: Set<String>,
) {
    fun allows(scheme: String?, host: String?, port: Int): Boolean {
        // Lowercasing matches the lowercase-only entries that exactOrigin produces. A null host
        // never matches.
        val normalizedHost = host?.lowercase() ?: return false
        return scheme == "https" && port == -1 && "https://$normalizedHost" in allowedOrigins
    }

    companion object {
        fun fromTrustedManifest(manifest: DomainManifest): CommunityBridgeOriginPolicy {
            val origins = manifest.entries
                .asSequence()
                .filter(DomainProber::isNavigationCandidate)
                .filter { DomainProber.kindOf(it) == DomainProber.Kind.ORIGIN }
                .mapNotNull { entry -> exactOrigin(entry.host) }
                .toSet()
            // Manifest hosts that fail exactOrigin are dropped silently. The set must still hold
            // one to eight origins, or construction throws.
            require(origins.isNotEmpty() && origins.size <= 8) {
                "Community bridge requires a bounded exact trusted-origin set"
            }
            return CommunityBridgeOriginPolicy(origins)
        }

        /** Policy that allows only the given canonical origin. */
        fun canonicalOnly(origin: String): CommunityBridgeOriginPolicy {
            val canonical = runCatching { URI(origin) }.getOrNull()?.host?.let(::exactOrigin)
            require(canonical == origin) { "Community bridge canonical origin is invalid" }
            return CommunityBridgeOriginPolicy(setOf(canonical))
        }

        fun isExactHttpsOrigin(origin: String): Boolean {
            val host = runCatching { URI(origin) }.getOrNull()?.host ?: return false
            return exactOrigin(host) == origin
        }

        private fun exactOrigin(rawHost: String): String? {
            if (rawHost != rawHost.lowercase(Locale.ROOT) || rawHost.endsWith('.')) return null
            return runCatching {
                val uri = URI("https://$rawHost")
                (
                    uri.host == rawHost &&
                        uri.port == -1 &&
                        uri.rawUserInfo == null &&
                        uri.rawPath.isEmpty() &&
                        uri.rawQuery == null &&
                        uri.rawFragment == null
                    ).let { exact ->
                        if (exact) "https://$rawHost" else null
                    }
            }.getOrNull()
        }
    }
}
