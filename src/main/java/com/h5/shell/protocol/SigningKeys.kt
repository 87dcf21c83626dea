/*
 * Maps key versions to Base64 public keys and decides whether a signed envelope and its manifest
 * version are accepted. One factory reads a flat version-to-key JSON object and attaches no
 * policy. The other strictly decodes a community trust bundle, checks its identity, environment
 * isolation, origin, key shape, uniqueness and manifest-version windows, then pins a SHA-256 of a
 * canonical rendering into the policy. verify only looks up the table and delegates the signature
 * check; authorizesManifestVersion also applies the key's window when a policy is present.
 */
package com.h5.shell.protocol

import java.net.URI
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * `keyVersion` -> Base64 原始公钥 的映射。
 *
 * 两条来源:
 *   - **Test/legacy**：`signing_keys.json` 的 keyVersion -> 公钥 map。
 *   - **Community**：有界多密钥 trust bundle。它带环境隔离和 manifestVersion ownership；
 *     map 仅承载已被 policy 授权的公钥。
 */
class SigningKeys(
    private val table: Map<Int, String>,
    val communityTrust: CommunityShellTrustPolicy? = null,
) {

    /** true = keyVersion 已登记且验签通过。 */
    fun verify(envelope: SignedEnvelope): Boolean {
        // An unregistered key version fails before any signature work is done.
        val pub = table[envelope.keyVersion] ?: return false
        return EnvelopeVerifier.verify(pub, envelope)
    }

    fun authorizesManifestVersion(keyVersion: Int, manifestVersion: Int): Boolean {
        if (!table.containsKey(keyVersion)) return false
        // A legacy table has no policy, so any registered key authorizes every manifest version.
        val trust = communityTrust ?: return true
        val key = trust.keys[keyVersion] ?: return false
        // The range is inclusive: a key with min 2 and max 5 accepts manifest versions 2 to 5 and
        // rejects 6.
        return manifestVersion in key.manifestVersionMin..key.manifestVersionMax
    }

    fun versions(): Set<Int> = table.keys

    companion object {
        private val legacyJson = Json { ignoreUnknownKeys = true }
        /**
         * Community bundles are decoded with unknown fields rejected, unlike legacy tables.
         */
        private val strictJson = Json { ignoreUnknownKeys = false }
        /**
         * For example, "community.shell.demo.v2" matches; the version suffix must be a positive
         * integer without leading zeros.
         */
        private val authorityIdPattern = Regex("^community\\.shell\\.[a-z0-9][a-z0-9._-]*\\.v[1-9][0-9]*$")
        private val keyIdPattern = Regex("^community\\.shell\\.[a-z0-9._-]+$")
        private val sha256Pattern = Regex("^[a-f0-9]{64}$")
        /**
         * 43 Base64 characters plus one '=' is exactly the encoded length of 32 bytes.
         */
        private val publicKeyPattern = Regex("^[A-Za-z0-9+/]{43}=$")
        private val DNS_LABEL = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")

        /** 解析 legacy `signing_keys.json`(keyVersion -> 公钥)。 */
        fun fromJson(text: String): SigningKeys {
            val obj = legacyJson.parseToJsonElement(text).jsonObject
            val table = mutableMapOf<Int, String>()
            for ((k, v) in obj) {
                // Decimal, no leading zero, at most ten digits; a ten-digit value above
                // Int.MAX_VALUE passes this pattern and then throws from toInt.
                require(Regex("^[1-9][0-9]{0,9}$").matches(k)) {
                    "signing_keys.json keyVersion 非法"
                }
                table[k.toInt()] = v.jsonPrimitive.content
            }
            // An empty object is rejected, so a parsed table always holds at least one key.
            require(table.isNotEmpty()) { "signing_keys.json 不能为空" }
            return SigningKeys(table, null)
        }

        /** 严格解析并校验 community trust bundle。 */
        fun fromCommunityTrustJson(
            text: String,
            expectedCanonicalOrigin: String,
        ): SigningKeys {
            val bundle = strictJson.decodeFromString(CommunityShellTrustBundle.serializer(), text)
            require(bundle.schemaVersion == 1 && bundle.siteKey == "community") {
                "Community trust identity 非法"
            }
            require(authorityIdPattern.matches(bundle.authorityId)) { "Community trust authorityId 非法" }
            require(bundle.environment == "test-fixture" || bundle.environment == "production") {
                "Community trust environment 非法"
            }
            // "test" counts only as a whole segment bounded by the start, the end, '.', '_' or
            // '-': "community.shell.test.v1" is a fixture, "community.shell.latest.v1" is not.
            val fixtureAuthority = Regex("(?:^|[._-])test(?:[._-]|$)").containsMatchIn(bundle.authorityId)
            // The check runs both ways: a fixture environment needs a test authority, and a test
            // authority cannot claim production.
            require((bundle.environment == "test-fixture") == fixtureAuthority) {
                "Community test trust 必须显式隔离"
            }
            // Only production bundles also reject reserved or documentation host names.
            require(isExactHttpsOrigin(
                expectedCanonicalOrigin,
                production = bundle.environment == "production",
            )) {
                "Community canonical App Link origin 非法"
            }
            // At least two keys must be present, so a rotation key is available.
            require(bundle.keys.size in 2..8) { "Community trust 必须预埋轮换公钥" }

            val keyVersions = HashSet<Int>()
            val keyIds = HashSet<String>()
            val publicKeys = HashSet<String>()
            // Sorting by the window start lets the overlap check compare neighbours only.
            val byMinimum = bundle.keys.sortedBy { it.manifestVersionMin }
            for (key in bundle.keys) {
                // Each HashSet.add returns false on a repeat, so a duplicate key version, key id
                // or public key fails this check; the key id must also sit under the bundle's own
                // authority.
                require(key.keyVersion > 0 &&
                    key.manifestVersionMin >= 2 &&
                    key.manifestVersionMin <= key.manifestVersionMax &&
                    keyVersions.add(key.keyVersion) &&
                    keyIds.add(key.keyId) &&
                    publicKeys.add(key.publicKeyB64) &&
                    keyIdPattern.matches(key.keyId) &&
                    key.keyId.startsWith("${bundle.authorityId}.key.") &&
                    canonicalRawPublicKey(key.publicKeyB64)) {
                    "Community trust key 非法或重复"
                }
            }
            // With [2,5] then [6,9] this passes, and with [2,5] then [5,9] it fails; since every
            // min is at most its max, neighbour checks make all windows disjoint.
            for (index in 1 until byMinimum.size) {
                require(byMinimum[index].manifestVersionMin >
                    byMinimum[index - 1].manifestVersionMax) {
                    "Community trust key version 窗口不得重叠"
                }
            }
            // The digest and the key windows both end up in the policy that
            // authorizesManifestVersion consults.
            val digest = communityTrustBundleSha256(bundle)
            require(sha256Pattern.matches(digest)) { "Community trust digest 非法" }
            // Key versions were shown unique above, so this map keeps every key.
            val table = bundle.keys.associate { it.keyVersion to it.publicKeyB64 }
            val policy = CommunityShellTrustPolicy(
                bundle.authorityId,
                digest,
                bundle.environment,
                expectedCanonicalOrigin,
                bundle.keys.associateBy { it.keyVersion },
            )
            return SigningKeys(table, policy)
        }

        /**
         * The digest pins the signed trust set, not incidental JSON formatting or key order.
         */
        fun communityTrustBundleSha256(bundle: CommunityShellTrustBundle): String {
            // Fields are written in a fixed order with no whitespace, so bundles that differ only
            // in JSON layout produce the same text.
            val canonical = buildString {
                append("{\"schemaVersion\":")
                append(bundle.schemaVersion)
                append(",\"authorityId\":\"")
                append(bundle.authorityId)
                append("\",\"siteKey\":\"")
                append(bundle.siteKey)
                append("\",\"environment\":\"")
                append(bundle.environment)
                append("\",\"keys\":[")
                // Sorting by key version makes the digest independent of the keys' order in the
                // bundle.
                bundle.keys.sortedBy { it.keyVersion }.forEachIndexed { index, key ->
                    if (index > 0) append(',')
                    append("{\"keyId\":\"")
                    append(key.keyId)
                    append("\",\"keyVersion\":")
                    append(key.keyVersion)
                    append(",\"publicKeyB64\":\"")
                    append(key.publicKeyB64)
                    append("\",\"manifestVersionMin\":")
                    append(key.manifestVersionMin)
                    append(",\"manifestVersionMax\":")
                    append(key.manifestVersionMax)
                    append('}')
                }
                append("]}")
            }
            return MessageDigest.getInstance("SHA-256")
                .digest(canonical.toByteArray(Charsets.UTF_8))
                .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        }

        private fun canonicalRawPublicKey(value: String): Boolean = runCatching {
            if (!publicKeyPattern.matches(value)) return@runCatching false
            val decoded = Base64.getDecoder().decode(value)
            // Re-encoding must reproduce the input exactly, which rejects strings whose unused
            // padding bits are not zero.
            decoded.size == 32 &&
                Base64.getEncoder().encodeToString(decoded) == value
        }.getOrDefault(false)

        private fun isExactHttpsOrigin(
            value: String,
            production: Boolean,
        ): Boolean = runCatching {
            // A malformed URI throws here, and runCatching turns that into false.
            val uri = URI(value)
            val host = uri.host ?: return@runCatching false
            uri.scheme == "https" &&
                exactDnsHost(host, production) &&
                uri.port == -1 &&
                uri.rawUserInfo == null &&
                uri.rawPath.isNullOrEmpty() &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                value == "https://$host"
        }.getOrDefault(false)

        private fun exactDnsHost(
            host: String,
            production: Boolean,
        ): Boolean {
            // Uppercase hosts and lengths outside 3..253 characters are rejected.
            if (host != host.lowercase(Locale.ROOT) || host.length !in 3..253) {
                return false
            }
            if (host.endsWith('.') || host.contains('.').not() || host.contains(':')) {
                return false
            }
            val labels = host.split('.')
            if (!labels.all { it.matches(DNS_LABEL) }) return false
            val literalIpv4 = labels.size == 4 && labels.all { label ->
                label.toIntOrNull()?.let { value -> value in 0..255 } == true
            }
            // Production origins must not use reserved / documentation DNS names.
            return !literalIpv4 && (
                !production || !reservedDnsName(host)
            )
        }

        /**
         * Matches by exact name or by dot-prefixed suffix, so "mytest" is not caught but
         * "app.test" is.
         */
        private fun reservedDnsName(host: String): Boolean =
            host == "localhost" ||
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
    }
}
