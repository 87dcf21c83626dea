/*
 * Decides whether a signed manifest envelope fetched for a site may replace the cached manifest,
 * and returns either the decoded manifest or exactly one rejection reason. accept runs a fixed
 * chain of checks and returns at the first failure, so the reported reason is always the earliest
 * check that failed. When the signing keys carry a community trust policy, the payload goes
 * through a strict wire decoder and a JSON parser that rejects unknown keys, and
 * validateCommunityManifest then applies authority, lifetime, clock, rollback and topology rules.
 * The private host helpers validate host strings for those checks and share the lifetime, skew and
 * pattern constants at the end.
 */
package com.h5.shell.protocol

import java.net.URI
import java.util.Base64
import kotlinx.serialization.json.Json

/**
 * Org-verification + anti-rollback decision for fetched manifest envelopes.
 *
 * Order of checks matters:
 *
 * 1. envelope signature against the signing keys
 * 2. payload decodes to a non-empty [DomainManifest]
 * 3. `siteKey == cached.siteKey` — a validly-signed manifest for another
 *    domain cannot seize our routes
 * 4. an optionally declared version must match the manifest version
 * 5. the envelope key must authorize the manifest version
 * 6. `version > cached.version` — rollback rejection; a replayed older manifest
 *    can never displace a newer one
 */
object ManifestCodec {
    /**
     * Used only when the keys have no community trust, so extra fields in a payload are skipped
     * instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Used under community trust: any unknown key makes decodeFromString throw, and accept turns
     * that into BAD_PAYLOAD.
     */
    private val strictCommunityJson = Json { ignoreUnknownKeys = false }

    enum class Reject {
        BAD_SIGNATURE,
        BAD_PAYLOAD,
        EMPTY_ENTRIES,
        WRONG_SITE,
        NOT_NEWER,
        RETIRED_COMMUNITY_RESIDUE,
        COMMUNITY_REALM_ENCODING,
        DECLARED_VERSION_MISMATCH,
        KEY_VERSION_WINDOW,
        COMMUNITY_AUTHORITY,
        COMMUNITY_AUTHORITY_ROLLBACK,
        COMMUNITY_EXPIRED,
        COMMUNITY_CANONICAL_RETIRED,
        COMMUNITY_UNSAFE_TOPOLOGY,
    }

    /**
     * Only Accept hands back a manifest; a Rejected result carries the single reason from the
     * first failed check.
     */
    sealed interface Result {
        data class Accept(val manifest: DomainManifest) : Result
        data class Rejected(val reason: Reject) : Result
    }

    /**
     * A null declaredManifestVersion skips the declared-version check here, but the community path
     * rejects null later. allowUntrustedWallClockCommunityLkg only turns off the clock-window
     * check in validateCommunityManifest.
     */
    fun accept(
        keys: SigningKeys,
        envelope: SignedEnvelope,
        cached: DomainManifest,
        declaredManifestVersion: Int? = null,
        nowEpochMs: Long = System.currentTimeMillis(),
        allowUntrustedWallClockCommunityLkg: Boolean = false,
    ): Result {
        // The signature is verified before any decoding, so payload bytes are parsed only after
        // the envelope verifies.
        if (!keys.verify(envelope)) return Result.Rejected(Reject.BAD_SIGNATURE)
        // Any throwable from Base64 decoding, the wire decoder or JSON parsing ends as
        // BAD_PAYLOAD. A null from the wire decoder returns BAD_PAYLOAD directly from inside the
        // try.
        val manifest = try {
            val payload = Base64.getDecoder().decode(envelope.payloadB64)
            val decodeJson = if (keys.communityTrust == null) json else strictCommunityJson
            val decoded = if (keys.communityTrust == null) {
                String(payload, Charsets.UTF_8)
            } else {
                CommunityStrictJsonWire.decodeCommunityManifest(payload)
                    ?: return Result.Rejected(Reject.BAD_PAYLOAD)
            }
            decodeJson.decodeFromString(DomainManifest.serializer(), decoded)
        } catch (_: Throwable) {
            return Result.Rejected(Reject.BAD_PAYLOAD)
        }
        if (manifest.entries.isEmpty()) return Result.Rejected(Reject.EMPTY_ENTRIES)
        if (manifest.siteKey != cached.siteKey) return Result.Rejected(Reject.WRONG_SITE)
        if (declaredManifestVersion != null && declaredManifestVersion != manifest.version) {
            return Result.Rejected(Reject.DECLARED_VERSION_MISMATCH)
        }
        if (!keys.authorizesManifestVersion(envelope.keyVersion, manifest.version)) {
            return Result.Rejected(Reject.KEY_VERSION_WINDOW)
        }
        // Equal versions are rejected as well. For example, with cached version 7, a manifest at 7
        // is NOT_NEWER and one at 8 goes on.
        if (manifest.version <= cached.version) return Result.Rejected(Reject.NOT_NEWER)

        // Hosts dropped from the cached community realm must not stay reachable
        // as primary or failover entries.
        val cachedCommunityRealm = normalizedHosts(cached.communityHosts ?: emptyList())
        val candidateCommunityRealm = normalizedHosts(manifest.communityHosts ?: emptyList())
        // Set difference of normalized hosts. For example, a cached realm of {a.x, b.x} and a
        // candidate realm of {b.x} give a retired set of {a.x}.
        val retiredCommunityRealm = cachedCommunityRealm - candidateCommunityRealm
        // Collects the normalized hosts of primary and failover entries whose kind is not "rally".
        // A retired realm host found here rejects the manifest.
        val rallyHosts = normalizedHosts(
            manifest.entries
                .filter { it.role in setOf("primary", "failover") && it.kind != "rally" }
                .map { it.host }
        )
        if (retiredCommunityRealm.any { it in rallyHosts }) {
            return Result.Rejected(Reject.RETIRED_COMMUNITY_RESIDUE)
        }
        // Every community host must map to exactly one failover redirect entry.
        val communityHostsValid = normalizedHosts(manifest.communityHosts ?: emptyList()).all { host ->
            val candidates = manifest.entries.filter { host in normalizedHosts(listOf(it.host)) }
            candidates.size == 1 &&
                candidates.single().role == "failover" &&
                candidates.single().kind == "redirect"
        }
        if (!communityHostsValid) {
            return Result.Rejected(Reject.COMMUNITY_REALM_ENCODING)
        }

        // Shells with a community trust root also require a declared version and
        // a valid community authority in the manifest.
        keys.communityTrust?.let { trust ->
            if (declaredManifestVersion == null) return Result.Rejected(Reject.DECLARED_VERSION_MISMATCH)
            // A null return means every community rule passed. Any returned reason becomes the
            // rejection.
            validateCommunityManifest(
                trust = trust,
                envelope = envelope,
                manifest = manifest,
                cached = cached,
                nowEpochMs = nowEpochMs,
                allowUntrustedWallClockLkg = allowUntrustedWallClockCommunityLkg,
            )?.let { return Result.Rejected(it) }
        }
        return Result.Accept(manifest)
    }

    /**
     * Checks run in order and the first failure returns its reason. Null means the manifest is
     * valid under the trust policy.
     */
    private fun validateCommunityManifest(
        trust: CommunityShellTrustPolicy,
        envelope: SignedEnvelope,
        manifest: DomainManifest,
        cached: DomainManifest,
        nowEpochMs: Long,
        allowUntrustedWallClockLkg: Boolean,
    ): Reject? {
        val authority = manifest.communityAuthority ?: return Reject.COMMUNITY_AUTHORITY
        // Together with the WRONG_SITE check in accept, this means the cached siteKey must also be
        // "community".
        if (manifest.siteKey != "community") return Reject.COMMUNITY_AUTHORITY
        // The authority must match the bundled trust's id and bundle hash. It must also name the
        // envelope's own key version as active, and that version must not be revoked.
        if (authority.schemaVersion != 1 ||
            authority.authorityId != trust.authorityId ||
            authority.trustBundleSha256 != trust.trustBundleSha256 ||
            authority.activeKeyVersion != envelope.keyVersion ||
            authority.activeKeyVersion in authority.revokedKeyVersions
        ) return Reject.COMMUNITY_AUTHORITY
        // For manifest version 5, a minimum between 2 and 5 passes, while 1 or 6 fails. At version
        // 1 the range is empty, so this check always rejects.
        if (!(authority.minimumManifestVersion in 2..manifest.version) ||
            authority.canonicalOrigin != trust.expectedCanonicalOrigin
        ) return Reject.COMMUNITY_AUTHORITY
        if (authority.maximumManifestLifetimeSeconds !in MIN_MANIFEST_LIFETIME_SECONDS..MAX_MANIFEST_LIFETIME_SECONDS) {
            return Reject.COMMUNITY_AUTHORITY
        }
        // Community manifests must carry neither community hosts nor a shell section.
        if ((manifest.communityHosts ?: emptyList()).isNotEmpty() || manifest.shell != null) {
            return Reject.COMMUNITY_AUTHORITY
        }
        // Revoked versions must be positive, strictly ascending and known to the
        // bundled policy.
        val revoked = authority.revokedKeyVersions
        // For example, [0] fails on positivity, [3,3] fails as a duplicate and [3,1] fails the
        // ascending order.
        if (revoked.any { it <= 0 } || revoked.toSet().size != revoked.size ||
            !revoked.zipWithNext().all { (left, right) -> right > left }
        ) return Reject.COMMUNITY_AUTHORITY
        // Every revoked version must be a key of trust.keys, so the signed list cannot name
        // versions unknown to the bundle.
        if (!revoked.all { trust.keys.containsKey(it) }) {
            return Reject.COMMUNITY_AUTHORITY
        }
        val activeKey = trust.keys[authority.activeKeyVersion] ?: return Reject.COMMUNITY_AUTHORITY
        // The bundled policy must keep an unrevoked key for later manifest versions,
        // so the signed revocation set cannot strand this shell without one.
        if (trust.keys.values.none {
                // Some other unrevoked key must start above the active key's range. For example,
                // if the active key covers versions up to 10, an unrevoked key with
                // manifestVersionMin 11 satisfies this.
                it.keyVersion != activeKey.keyVersion &&
                    it.keyVersion !in revoked &&
                    it.manifestVersionMin > activeKey.manifestVersionMax
            }
        ) return Reject.COMMUNITY_AUTHORITY

        val expiresAt = manifest.expiresAt ?: return Reject.COMMUNITY_AUTHORITY
        // Timestamps are in milliseconds while the lifetime is in seconds. With a lifetime of
        // 3,600, expiresAt may be at most 3,600,000 past issuedAt.
        if (manifest.issuedAt < 0 ||
            expiresAt <= manifest.issuedAt ||
            expiresAt - manifest.issuedAt > authority.maximumManifestLifetimeSeconds * 1_000L
        ) return Reject.COMMUNITY_AUTHORITY
        // With now at 1,000,000, an issuedAt above 1,300,000 is too far in the future. Any
        // expiresAt at or before 1,000,000 has already expired.
        if (!allowUntrustedWallClockLkg && (nowEpochMs < 0 || manifest.issuedAt > nowEpochMs + MAX_CLOCK_SKEW_MS ||
                expiresAt <= nowEpochMs)
        ) {
            return Reject.COMMUNITY_EXPIRED
        }

        // Applies only when the cached manifest has an authority. The id and bundle must stay the
        // same, the minimum version must not drop, and no cached revocation may disappear.
        cached.communityAuthority?.let { cachedAuthority ->
            if (cachedAuthority.authorityId != authority.authorityId ||
                cachedAuthority.trustBundleSha256 != authority.trustBundleSha256 ||
                authority.minimumManifestVersion < cachedAuthority.minimumManifestVersion ||
                !authority.revokedKeyVersions.containsAll(cachedAuthority.revokedKeyVersions)
            ) return Reject.COMMUNITY_AUTHORITY_ROLLBACK
        }

        val failovers = manifest.entries.filter { it.role == "primary" || it.role == "failover" }
        // Every entry must be primary or failover, and there must be between one and eight
        // entries.
        if (failovers.isEmpty() || failovers.size != manifest.entries.size || failovers.size > 8) {
            return Reject.COMMUNITY_UNSAFE_TOPOLOGY
        }
        if (failovers.count { it.role == "primary" } != 1) return Reject.COMMUNITY_UNSAFE_TOPOLOGY
        if (failovers.any { it.kind != "origin" || it.order < 0 }) return Reject.COMMUNITY_UNSAFE_TOPOLOGY
        // Failover orders must be unique; for example, two entries with order 0 reject.
        if (failovers.map { it.order }.toSet().size != failovers.size) return Reject.COMMUNITY_UNSAFE_TOPOLOGY

        // Reserved DNS names are refused only when the trust environment is exactly "production".
        val production = trust.environment == "production"
        // mapNotNull drops invalid hosts, so a shorter list means at least one host failed. The
        // set comparison then catches duplicate hosts.
        val failoverHosts = failovers.mapNotNull { normalizedExactHost(it, production) }
        if (failoverHosts.size != failovers.size ||
            failoverHosts.toSet().size != failoverHosts.size
        ) return Reject.COMMUNITY_UNSAFE_TOPOLOGY
        // The bundled canonical origin must remain the exact canonical origin
        // present in this signed set.
        val canonicalHost = runCatching {
            // A canonical origin that fails to parse, or has no host, is reported as
            // COMMUNITY_CANONICAL_RETIRED.
            URI(trust.expectedCanonicalOrigin).host
        }.getOrNull() ?: return Reject.COMMUNITY_CANONICAL_RETIRED
        if (canonicalHost !in failoverHosts) return Reject.COMMUNITY_CANONICAL_RETIRED

        val rally = manifest.rally.orEmpty()
        // A single failover entry is accepted only when at least one rally vector backs it up.
        if (failovers.size < 2 && rally.isEmpty()) return Reject.COMMUNITY_UNSAFE_TOPOLOGY
        // Each locator must be 1 to 2048 characters and each order non-negative.
        if (rally.any { it.order < 0 || it.locator.isEmpty() || it.locator.length > 2048 }) {
            return Reject.COMMUNITY_UNSAFE_TOPOLOGY
        }
        // Rally orders must be distinct.
        if (rally.map { it.order }.toSet().size != rally.size) {
            return Reject.COMMUNITY_UNSAFE_TOPOLOGY
        }
        // An https_object vector resolves to its URL host, which must pass exactHttpsObjectHost. A
        // kind that matches no branch rejects the whole manifest.
        for (vector in rally) {
            val resourceHost = when (vector.kind) {
                "https_object" -> exactHttpsObjectHost(vector.locator, production)
                    ?: return Reject.COMMUNITY_UNSAFE_TOPOLOGY
                "" -> if (IPFS_CID.matches(vector.locator)) null
                else return Reject.COMMUNITY_UNSAFE_TOPOLOGY
                "" -> exactDohName(vector.locator, production).takeIf { it }
                    ?.let { vector.locator } ?: return Reject.COMMUNITY_UNSAFE_TOPOLOGY
                else -> return Reject.COMMUNITY_UNSAFE_TOPOLOGY
            }
            // A rally resource host must never be one of the failover hosts.
            if (resourceHost != null && resourceHost in failoverHosts) {
                return Reject.COMMUNITY_UNSAFE_TOPOLOGY
            }
        }
        return null
    }

    private fun normalizedExactHost(entry: DomainManifestEntry, production: Boolean): String? {
        val raw = entry.host
        if (!exactDnsHost(raw, production)) return null
        val uri = runCatching { URI("https://$raw") }.getOrNull()
        return uri?.host?.takeIf {
            it == raw &&
                uri.port == -1 &&
                uri.rawUserInfo == null &&
                uri.rawPath.isEmpty() &&
                uri.rawQuery == null &&
                uri.rawFragment == null
        }
    }

    /**
     * Requires the https scheme, a valid DNS host, the default port and no user info or fragment.
     * The path and query are left unchecked.
     */
    private fun exactHttpsObjectHost(raw: String, production: Boolean): String? {
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val host = uri.host ?: return null
        return host.takeIf {
            uri.scheme == "https" &&
                exactDnsHost(host, production) &&
                uri.port == -1 &&
                uri.rawUserInfo == null &&
                uri.rawFragment == null
        }
    }

    /**
     * Checks a length of at most 253, the name pattern and labels of at most 63 characters. Labels
     * containing '_' are dropped before requiring a dot and, in production, a non-reserved name.
     */
    private fun exactDohName(raw: String, production: Boolean): Boolean {
        if (raw.length > 253 || !DOH_NAME.matches(raw)) return false
        val labels = raw.split(*charArrayOf())
        if (labels.any { it.length > 63 }) return false
        val ascii = labels.filterNot { it.contains('_') }.joinToString(".")
        return ascii.contains('.') && (!production || !reservedDnsName(ascii))
    }

    /**
     * Uppercase is refused rather than folded, so "Example.org" fails. Rejecting ':' excludes
     * ports and IPv6 literals, and names must be 3 to 253 characters with a dot and no trailing
     * dot.
     */
    private fun exactDnsHost(raw: String, production: Boolean): Boolean {
        if (raw != raw.lowercase(java.util.Locale.ROOT)) return false
        if (raw.length !in 3..253 || raw.endsWith('.') || !raw.contains('.') || raw.contains(':')) return false
        val labels = raw.split(*charArrayOf())
        if (!labels.all(DNS_LABEL::matches)) return false
        // Dotted-decimal IPv4 literals pass the label check but are not DNS names.
        if (labels.size == 4 && labels.all { it.toIntOrNull()?.let { byte -> byte in 0..255 } == true }) {
            return false
        }
        return !production || !reservedDnsName(raw)
    }

    /**
     * Matches exact names and subdomains of localhost and the example.com, example.net and
     * example.org names, plus any name under .local, .test, .invalid or .example.
     */
    private fun reservedDnsName(host: String): Boolean = host == "localhost" ||
        host.endsWith(".localhost") ||
        host.endsWith(".local") ||
        host.endsWith(".test") ||
        host.endsWith(".invalid") ||
        host.endsWith(".example") ||
        host == "example.com" ||
        host.endsWith(".example.com") ||
        host == "example.net" ||
        host.endsWith(".example.net") ||
        host == "example.org" ||
        host.endsWith(".example.org")

    // Trimmed, lower-cased, non-empty hosts.
    private fun normalizedHosts(hosts: Collection<String>): Set<String> = hosts
        .map { it.trim().lowercase(java.util.Locale.ROOT) }
        .filter { it.isNotEmpty() }
        .toSet()

    /**
     * One hour, the shortest lifetime an authority may declare.
     */
    private const val MIN_MANIFEST_LIFETIME_SECONDS = 3_600
    /**
     * 2,592,000 seconds, which is 30 days.
     */
    private const val MAX_MANIFEST_LIFETIME_SECONDS = 30 * 24 * 3_600
    /**
     * 300,000 ms, which is five minutes of tolerance for an issuedAt ahead of the local clock.
     */
    private const val MAX_CLOCK_SKEW_MS = 5 * 60 * 1_000L
    private val DNS_LABEL = Regex("")
    private val DOH_NAME = Regex("")
    private val IPFS_CID = Regex("")
}
