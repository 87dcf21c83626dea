/*
 * Carries a session token and an invite code from one origin's localStorage to another's during
 * cross-host navigation. captureScript builds JavaScript for the source page, and
 * decodeCaptureResult checks size, JSON shape, token structure and invite format before producing
 * a Snapshot. merge combines snapshots, restoreScript builds JavaScript that fills only missing
 * destination values, and shouldReloadAfterRestore decides whether to reload afterwards. The host
 * gates all resolve hosts through FailoverNavigation against manifest-derived host sets, and a
 * capture only continues under the manifest it was taken with.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest
import java.util.Base64
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

object CrossOriginSessionPolicy {
    /**
     * Holds only entries that passed decodeCaptureResult's checks or came from merge; values is
     * internal, so callers outside the module see only isEmpty.
     */
    class Snapshot(internal val values: Map<String, String>) {
        fun isEmpty(): Boolean = values.isEmpty()
    }

    /**
     * Shared instance returned on every rejection path of decodeCaptureResult.
     */
    val emptySnapshot = Snapshot(emptyMap())
    const val TOKEN_KEY = "h5:app-user:token"
    const val INVITE_KEY = "h5:invite-code"
    /**
     * Never captured; restoreScript removes it whenever it writes a transferred token, so no
     * vip-until value stays beside the new token.
     */
    const val VIP_KEY = "h5:app-user:vip-until"

    // Script that reads the session keys from the source origin's localStorage and returns them as a JSON string.
    fun captureScript(sourceHost: String): String? {
        // A host that does not normalize yields no script; otherwise the origin check inside the
        // script returns "{}" on any other origin. The script's length checks only bound the
        // result, and the exact invite format is enforced later in decodeCaptureResult.
        val host = FailoverNavigation.normalizedManifestHost(sourceHost) ?: return null
        return """
            (function() {
              try {
                if (window.location.origin !== ${literal("https://$host")}) return "{}";
                var result = {};
                var keys = ["$TOKEN_KEY", "$INVITE_KEY"];
                for (var i = 0; i < keys.length; i += 1) {
                  var value = window.localStorage.getItem(keys[i]);
                  if (typeof value !== "string") continue;
                  if (keys[i] === "$TOKEN_KEY" && value.length <= $MAX_TOKEN_LENGTH) result[keys[i]] = value;
                  if (keys[i] === "$INVITE_KEY" && value.length <= 8) result[keys[i]] = value;
                }
                var encoded = JSON.stringify(result);
                return typeof encoded === "string" && encoded.length <= $MAX_CAPTURE_RESULT_LENGTH
                  ? encoded
                  : "{}";
              } catch (_) {
                return "{}";
              }
            })();
        """.trimIndent()
    }

    fun transferableOriginHosts(manifest: DomainManifest): Set<String> {
        // Example: if the origin set is {a.example, b.example} and the community hosts normalize
        // to b.example, only a.example is transferable.
        val community = manifest.communityHosts.orEmpty().mapNotNull { FailoverNavigation.normalizedManifestHost(it) }.toSet()
        return DomainProber.originHostSet(manifest) - community
    }

    /**
     * With no previous manifest nothing is discarded; otherwise any inequality under
     * DomainManifest's equals discards.
     */
    fun shouldDiscardForManifestChange(previous: DomainManifest?, next: DomainManifest): Boolean = previous != null && previous != next

    fun isCaptureContinuationAllowed(
        capturedManifest: DomainManifest,
        currentManifest: DomainManifest?,
        targetHost: String,
        targetUrl: String,
    ): Boolean {
        // The captured manifest must equal the current one, so a capture never continues after a
        // manifest change.
        if (currentManifest == null || currentManifest != capturedManifest) return false
        val host = FailoverNavigation.normalizedManifestHost(targetHost) ?: return false
        if (host !in transferableOriginHosts(currentManifest)) return false
        // The URL must resolve to the same normalized host, so targetHost and targetUrl cannot
        // point at different hosts.
        return FailoverNavigation.trustedHost(targetUrl, setOf(host)) == host
    }

    fun shouldCapture(
        currentDocumentUrl: String?,
        targetHost: String,
        originHosts: Collection<String>,
    ): Boolean {
        val source = FailoverNavigation.trustedHost(currentDocumentUrl, originHosts) ?: return false
        val target = FailoverNavigation.normalizedManifestHost(targetHost) ?: return false
        // A navigation that stays on the same host needs no transfer, so it returns false.
        return source != target
    }

    fun isRestoreDestination(url: String?, allowedDestinationHosts: Collection<String>): Boolean =
        FailoverNavigation.trustedHost(url, allowedDestinationHosts) != null

    fun trustedOriginHost(url: String?, originHosts: Collection<String>): String? =
        FailoverNavigation.trustedHost(url, originHosts)

    fun isCaptureSourceCurrent(currentDocumentUrl: String?, expectedSourceHost: String): Boolean =
        FailoverNavigation.trustedHost(currentDocumentUrl, setOf(expectedSourceHost)) != null

    fun decodeCaptureResult(evaluateResult: String?): Snapshot {
        val encoded = evaluateResult ?: return emptySnapshot
        // This length check runs before any parsing to bound the work; it is repeated after
        // unwrapping because the unwrapped length differs from the encoded length.
        if (encoded.length > MAX_CAPTURE_RESULT_LENGTH) return emptySnapshot
        // The evaluation result is a JSON string literal wrapping the JSON object.
        val decoded = runCatching { json.decodeFromString(String.serializer(), encoded) }.getOrNull() ?: return emptySnapshot
        if (decoded.length > MAX_CAPTURE_RESULT_LENGTH) return emptySnapshot
        val parsed = runCatching { json.parseToJsonElement(decoded) as? JsonObject }
            .getOrNull() ?: return emptySnapshot
        // The token and invite are validated independently, so a bad token still lets a valid
        // invite through, and the reverse.
        val token = parsed.string(TOKEN_KEY)?.takeIf { it.validToken() }
        // Normalized after the format check, e.g. "ab12cd34" becomes "AB12CD34".
        val invite = parsed.string(INVITE_KEY)?.takeIf { it.matches(inviteCode) }?.uppercase()
        return Snapshot(buildMap {
            token?.let { put(TOKEN_KEY, it) }
            invite?.let { put(INVITE_KEY, it) }
        })
    }

    /**
     * On duplicate keys the first snapshot wins, e.g. first {token A} with later {token B, invite
     * X} gives {token A, invite X}.
     */
    fun merge(first: Snapshot, later: Snapshot): Snapshot =
        Snapshot(
            first.values + later.values.filterKeys { it !in first.values },
        )

    // Script that writes the snapshot into the destination's localStorage without overwriting existing values.
    fun restoreScript(snapshot: Snapshot, allowedDestinationHosts: Collection<String>): String? {
        if (snapshot.isEmpty()) return null
        // Distinct and sorted so the same hosts always produce the same script text.
        val origins = allowedDestinationHosts
            .mapNotNull { FailoverNavigation.normalizedManifestHost(it) }
            .distinct()
            .sorted()
            .map { "https://$it" }
        // When no host normalizes, there is nowhere to restore to, so no script is built.
        if (origins.isEmpty()) return null
        val token = snapshot.values[TOKEN_KEY]
        val invite = snapshot.values[INVITE_KEY]
        // Each origin goes through literal, so it is embedded as a quoted, escaped string.
        val originList = origins.joinToString(prefix = "[", postfix = "]") { literal(it) }
        return buildString {
            append("(function(){try{var allowedOrigins=")
            append(originList)
            append(";if(allowedOrigins.indexOf(window.location.origin)===-1){return false;}")
            if (token != null) {
                append("var existingToken=localStorage.getItem(")
                append(literal(TOKEN_KEY))
                // Writes only when no token exists or it is empty, so a destination session is
                // never overwritten.
                append(");if(existingToken===null||existingToken===''){")
                append("localStorage.setItem(")
                append(literal(TOKEN_KEY))
                append(',')
                append(literal(token))
                append(");localStorage.removeItem(")
                append(literal(VIP_KEY))
                append(");}")
            }
            if (invite != null) {
                append("var existingInvite=localStorage.getItem(")
                append(literal(INVITE_KEY))
                // Replaces the invite only when the existing value is missing or not an
                // 8-character alphanumeric code; a null value is tested as ''.
                append(");if(!/^[0-9A-Za-z]{8}$/.test(existingInvite||'')){")
                append("localStorage.setItem(")
                append(literal(INVITE_KEY))
                append(',')
                append(literal(invite))
                append(");}")
            }
            // On an allowed origin the script returns true even when it wrote nothing.
            append("return true;}catch(_){return false;}})();")
        }
    }

    fun shouldReloadAfterRestore(
        evaluateResult: String?,
        currentUrl: String?,
        expectedDestinationHost: String,
    ): Boolean =
        evaluateResult == "true" &&
            FailoverNavigation.trustedHost(currentUrl, setOf(expectedDestinationHost)) != null

    private val json = Json
    private val jwtPart = Regex("^[A-Za-z0-9_-]+$")
    private val inviteCode = Regex("^[0-9A-Za-z]{8}$")
    private const val MAX_TOKEN_LENGTH = 4_096
    private const val MAX_JWT_HEADER_BYTES = 512
    private const val MAX_JWT_PAYLOAD_BYTES = 2_048
    private const val MAX_CAPTURE_RESULT_LENGTH = 12_288

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    // Structural check of an HS256 app-user JWT; the signature itself is not verified here.
    private fun String.validToken(): Boolean {
        // Example: a 15-character string or one over 4,096 characters is rejected before it is
        // split.
        if (length !in 16..MAX_TOKEN_LENGTH) return false
        val parts = split('.')
        // Requires exactly three non-empty base64url segments.
        if (parts.size != 3 || parts.any { it.isEmpty() || !it.matches(jwtPart) }) return false
        val header = decodeJwtObject(parts[0], MAX_JWT_HEADER_BYTES) ?: return false
        val payload = decodeJwtObject(parts[1], MAX_JWT_PAYLOAD_BYTES) ?: return false
        // The signature must decode to 32 bytes, the HMAC-SHA256 output size.
        val signature = runCatching { Base64.getUrlDecoder().decode(parts[2]) }.getOrNull() ?: return false
        val subject = payload.string("sub")
        val version = (payload["ver"] as? JsonPrimitive)?.longOrNull
        val issuedAt = (payload["iat"] as? JsonPrimitive)?.longOrNull
        val expiresAt = (payload["exp"] as? JsonPrimitive)?.longOrNull
        // The check needs a non-negative ver, a positive iat, and an exp strictly after iat; it
        // makes no comparison against the current time.
        return header.string("alg") == "HS256" &&
            payload.string("typ") == "app-user" &&
            subject != null &&
            subject.length in 1..128 &&
            version != null &&
            version >= 0 &&
            issuedAt != null &&
            issuedAt > 0 &&
            expiresAt != null &&
            expiresAt > issuedAt &&
            signature.size == 32
    }

    private fun decodeJwtObject(
        part: String,
        maxBytes: Int,
    ): JsonObject? {
        // This is the unpadded base64 length bound for maxBytes, e.g. 512 gives ((514)/3)*4 = 684
        // and 2,048 gives 2,732 characters, which rejects oversized parts before decoding.
        val maxEncodedLength = ((maxBytes + 2) / 3) * 4
        if (part.length > maxEncodedLength) return null
        val bytes = runCatching { Base64.getUrlDecoder().decode(part) }.getOrNull() ?: return null
        // Rechecked after decoding because the encoded bound can allow up to two bytes more than
        // maxBytes.
        if (bytes.size > maxBytes) return null
        return runCatching {
            // A part that decodes to valid JSON that is not an object, such as an array, returns
            // null and fails the token.
            json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as? JsonObject
        }.getOrNull()
    }

    /**
     * Produces a double-quoted, escaped string that is safe to splice into the generated
     * JavaScript.
     */
    private fun literal(value: String): String = json.encodeToString(String.serializer(), value)
}
