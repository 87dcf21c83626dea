/*
 * Parses and validates JSON bridge messages into persist, restore or delete requests, and builds
 * the JSON replies. Raw text is size-checked, parsed to a JsonObject, checked for an exact key set
 * and the schema version, and then decoded. Any failure yields a null request, but a well-formed
 * requestId is still kept so that a rejection can echo it. Flows are checked for structure and for
 * an expiry at most ten minutes ahead. Persisted records add an optional callback grant that
 * attachCallbackGrant sets once and afterwards accepts only when the same code comes again.
 */
package com.h5.shell.runtime

import java.time.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.put

object CommunityAppAuthProtocol {
    const val SCHEMA_VERSION: Int = 1
    const val BRIDGE_OBJECT_NAME: String = "h5CommunityAuth"
    /**
     * fitsBridgeRequestLimit compares this limit against both the character count and the UTF-8
     * byte length.
     */
    const val MAX_BRIDGE_REQUEST_BYTES: Int = 16 * 1024
    /**
     * This is 600,000 ms, so a flow's expiry must be later than now and no more than ten minutes
     * ahead.
     */
    const val MAX_FLOW_LIFETIME_MS: Long = 10 * 60 * 1000L
    private const val ZERO_REQUEST_ID = "00000000-0000-4000-8000-000000000000"

    private val json = Json {
        // Unknown keys make decoding throw, so extra fields in a flow or a persisted record cause
        // rejection instead of being dropped.
        ignoreUnknownKeys = false
        explicitNulls = false
        encodeDefaults = true
    }
    /**
     * Matches hyphenated UUID text with a version digit from 1 to 8 and a variant digit of 8, 9, a
     * or b, in either case.
     */
    private val idPattern = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-8][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        RegexOption.IGNORE_CASE,
    )
    private val opaquePattern = Regex("^[A-Za-z0-9_-]{22,128}$")
    private val verifierPattern = Regex("^[A-Za-z0-9_-]{43,128}$")
    /**
     * Three non-empty base64url segments joined by dots; the receipt's length is checked
     * separately.
     */
    private val receiptPattern = Regex("^[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+$")
    private val grantPattern = Regex("^[A-Za-z0-9_-]{43,128}$")
    private val PERSIST_REQUEST_KEYS = setOf("schemaVersion", "requestId", "operation", "flow")
    private val LOOKUP_REQUEST_KEYS = setOf("schemaVersion", "requestId", "operation", "mode", "intentId")

    internal fun parseBridgeMessage(
        raw: String,
        nowEpochMs: Long,
    ): CommunityAppAuthBridgeParse {
        // Oversized input is rejected before any parsing, so no requestId is recovered.
        if (!fitsBridgeRequestLimit(raw)) {
            return CommunityAppAuthBridgeParse(
                null,
                null,
            )
        }

        val root = runCatching { json.parseToJsonElement(raw) as? JsonObject }.getOrNull()
            ?: return CommunityAppAuthBridgeParse(
                null,
                null,
            )
        // The requestId is read separately from the full parse, so a rejection reply can echo the
        // caller's id even when the request itself is invalid.
        val requestId = root.string("requestId")?.takeIf(::isId)
        return CommunityAppAuthBridgeParse(
            runCatching { parseBridgeRoot(root, nowEpochMs) }.getOrNull(),
            requestId,
        )
    }

    internal fun parseBridgeRequest(raw: String, nowEpochMs: Long): CommunityAppAuthBridgeRequest? =
        parseBridgeMessage(raw, nowEpochMs).request

    private fun parseBridgeRoot(root: JsonObject, nowEpochMs: Long): CommunityAppAuthBridgeRequest? {
        val operation = root.string("operation") ?: return null
        val requestId = root.string("requestId") ?: return null
        // int() reads the content of any primitive, so the string "1" passes the version check as
        // well as the number 1.
        if (root.int("schemaVersion") != SCHEMA_VERSION || !isId(requestId)) return null
        return when (operation) {
            "persist" -> {
                // The key set must match exactly, so a missing or extra top-level key rejects the
                // message.
                if (root.keys != PERSIST_REQUEST_KEYS) return null
                val flow = root["flow"] as? JsonObject ?: return null
                val decoded = json.decodeFromJsonElement<CommunityAppAuthFlow>(flow)
                if (!isValidFlow(decoded, nowEpochMs)) return null
                CommunityAppAuthBridgeRequest.Persist(requestId, decoded)
            }
            "restore", "delete" -> {
                if (root.keys != LOOKUP_REQUEST_KEYS) return null
                val mode = CommunityAppAuthMode.fromWire(root.string("mode")) ?: return null
                val intentId = root.string("intentId") ?: return null
                if (!isId(intentId)) return null
                // Restore and delete share the same validation and differ only in the request type
                // built.
                if (operation == "restore") {
                    CommunityAppAuthBridgeRequest.Restore(requestId, mode, intentId)
                } else {
                    CommunityAppAuthBridgeRequest.Delete(requestId, mode, intentId)
                }
            }
            else -> null
        }
    }

    fun isValidFlow(flow: CommunityAppAuthFlow, nowEpochMs: Long): Boolean {
        // Expiry text that cannot be parsed as an ISO-8601 instant fails before the structural
        // checks run.
        val parsedExpiry = runCatching { Instant.parse(flow.expiresAt).toEpochMilli() }
            .getOrNull() ?: return false
        // Example: with now = 1,000,000, an expiry of 1,600,000 passes at exactly 600,000 ahead,
        // while 1,600,001 fails.
        return isStructurallyValidFlow(flow) &&
            parsedExpiry > nowEpochMs &&
            parsedExpiry - nowEpochMs <= MAX_FLOW_LIFETIME_MS
    }

    fun isStructurallyValidFlow(flow: CommunityAppAuthFlow): Boolean {
        val mode = CommunityAppAuthMode.fromWire(flow.mode) ?: return false
        val hasValidExpiry = runCatching { Instant.parse(flow.expiresAt) }.isSuccess
        if (
            !hasValidExpiry ||
            flow.schemaVersion != SCHEMA_VERSION ||
            !isId(flow.intentId) ||
            !isId(flow.partnerId) ||
            !isId(flow.exchangeRequestId) ||
            !opaquePattern.matches(flow.state) ||
            !opaquePattern.matches(flow.nonce) ||
            flow.state == flow.nonce ||
            !verifierPattern.matches(flow.pkceVerifier) ||
            !receiptPattern.matches(flow.intentReceipt) ||
            flow.intentReceipt.length !in 128..8192
        ) return false
        // A login flow must carry no membership id and no identity version; a link flow needs a
        // valid membership id and an identity version of at least 1, with a missing version
        // counting as 0.
        return when (mode) {
            CommunityAppAuthMode.LOGIN -> flow.membershipId == null && flow.identityVersion == null
            CommunityAppAuthMode.LINK ->
                flow.membershipId?.let(::isId) == true && (flow.identityVersion ?: 0) >= 1
        }
    }

    fun isValidPersisted(record: PersistedCommunityAppAuthFlow, nowEpochMs: Long): Boolean {
        // The flow is rechecked against the clock, so a stored record becomes invalid once it has
        // expired.
        if (record.schemaVersion != SCHEMA_VERSION || !isValidFlow(record.flow, nowEpochMs)) return false
        val grant = record.callbackGrantCode
        val captured = record.callbackCapturedAtEpochMs
        if (record.sourceOrigin != null &&
            !CommunityBridgeOriginPolicy.isExactHttpsOrigin(record.sourceOrigin)
        ) {
            return false
        }
        // The grant and its capture time come as a pair: either both are absent, or the grant
        // matches the pattern and the time is non-negative.
        return (grant == null && captured == null) ||
            (grant != null && grantPattern.matches(grant) && captured != null && captured >= 0L)
    }

    fun attachCallbackGrant(
        record: PersistedCommunityAppAuthFlow,
        grantCode: String,
        nowEpochMs: Long,
    ): PersistedCommunityAppAuthFlow? {
        if (!isValidPersisted(record, nowEpochMs) || !grantPattern.matches(grantCode)) return null
        // The first capture stamps the grant with the current time and returns a copy, leaving the
        // input unchanged.
        if (record.callbackGrantCode == null && record.callbackCapturedAtEpochMs == null) {
            return record.copy(
                callbackGrantCode = grantCode,
                callbackCapturedAtEpochMs = nowEpochMs,
            )
        }
        // Once captured, the record is returned unchanged only for the same code, keeping the
        // original capture time; a different code yields null.
        return record.takeIf {
            it.callbackGrantCode == grantCode && it.callbackCapturedAtEpochMs != null
        }
    }

    fun encodePersisted(record: PersistedCommunityAppAuthFlow): String =
        json.encodeToString(PersistedCommunityAppAuthFlow.serializer(), record)

    fun decodePersisted(raw: String): PersistedCommunityAppAuthFlow? =
        runCatching { json.decodeFromString<PersistedCommunityAppAuthFlow>(raw) }.getOrNull()

    fun response(
        requestId: String,
        outcome: String,
        flow: CommunityAppAuthFlow? = null,
    ): String = buildJsonObject {
        put("schemaVersion", SCHEMA_VERSION)
        put("requestId", requestId)
        put("outcome", outcome)
        // The flow key is left out entirely when flow is null.
        flow?.let { put("flow", json.encodeToJsonElement(CommunityAppAuthFlow.serializer(), it)) }
    }.toString()

    fun rejectedResponse(requestId: String?, reason: String): String {
        // An id that is missing or fails the UUID pattern is replaced by the fixed fallback id.
        val responseId = requestId?.takeIf(::isId) ?: ZERO_REQUEST_ID
        return responseWithReason(responseId, reason)
    }

    private fun responseWithReason(requestId: String, reason: String): String = buildJsonObject {
        put("schemaVersion", SCHEMA_VERSION)
        put("requestId", requestId)
        put("outcome", "rejected")
        put("reason", reason)
    }.toString()

    fun requestIdHint(raw: String): String? =
        if (!fitsBridgeRequestLimit(raw)) {
            null
        } else {
            // Recovers the requestId the same way parseBridgeMessage does; malformed JSON gives
            // null.
            runCatching { (json.parseToJsonElement(raw) as? JsonObject)?.string("requestId")?.takeIf(::isId) }
                .getOrNull()
        }

    fun isId(value: String): Boolean = idPattern.matches(value)

    private fun JsonObject.string(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.content?.toIntOrNull()

    private fun fitsBridgeRequestLimit(raw: String): Boolean {
        // The character check runs first because each char encodes to at least one UTF-8 byte. The
        // byte check then catches multi-byte text: 10,000 three-byte characters come to 30,000
        // bytes, which exceeds 16,384.
        if (raw.length > MAX_BRIDGE_REQUEST_BYTES) return false
        return raw.toByteArray(Charsets.UTF_8).size <= MAX_BRIDGE_REQUEST_BYTES
    }
}
