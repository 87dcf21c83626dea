/*
 * Checks incoming App Link callback URLs against one fixed HTTPS origin and builds restart URLs
 * for the same flow. The constructor validates the configured origin once. parse and recoveryHint
 * then apply identical URI checks before asking CommunityAppAuthMode to map the path to a mode.
 * parse needs a complete, strictly formed fragment and returns a Callback. recoveryHint still
 * returns the mode when the fragment is unusable, so a caller can restart the flow. Restart URLs
 * rely on CommunityBridgeOriginPolicy to validate their target origin.
 */
package com.h5.shell.runtime

import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Owns the exact source/destination identity. Callback data is read only from the fragment;
 * URLs with a query string are rejected.
 */
internal class CommunityAppLinkPolicy(val expectedOrigin: String) {
    private val origin = URI(expectedOrigin).also {
        require(
            it.scheme == "https" &&
                it.host != null &&
                it.rawUserInfo == null &&
                it.port == -1 &&
                it.rawPath.orEmpty().isEmpty() &&
                it.rawQuery == null &&
                it.rawFragment == null &&
                it.toASCIIString() == expectedOrigin
        ) { "Community App Link origin must be an exact canonical HTTPS origin" }
    }

    fun parse(raw: String?): Callback? {
        if (raw.isNullOrBlank()) return null
        // The URI constructor throws on malformed input. That exception becomes null here, so
        // every kind of rejection reaches callers only as null.
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        // The host compare ignores case. rawPath != path rejects percent-encoded paths, so
        // "/a%2Fb" cannot decode to "/a/b" and slip past the path match below.
        if (uri.scheme != "https" ||
            !uri.host.equals(origin.host, ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.port != -1 ||
            uri.rawQuery != null ||
            uri.rawPath == null ||
            uri.rawPath != uri.path
        ) return null
        val mode = CommunityAppAuthMode.fromCallbackPath(uri.rawPath) ?: return null
        val raw = uri.rawFragment ?: return null
        // Refusing '%' and '+' means fragment values are used exactly as written, with no decoding
        // step that could alter them.
        if ('%' in raw || '+' in raw) return null
        val parts = raw.split(*charArrayOf())
        // Exactly two parts are required, one for each key in CALLBACK_FRAGMENT_KEYS.
        if (parts.size != 2) return null
        val values = LinkedHashMap<String, String>()
        for (part in parts) {
            // Each part needs a non-empty key and a non-empty value; keys may not repeat.
            val separator = part.indexOf('=')
            if (separator <= 0 || separator == part.lastIndex) return null
            val key = part.substring(0, separator)
            // An unknown key rejects the whole callback. A repeated key does too, because put then
            // returns the earlier value.
            if (key !in CALLBACK_FRAGMENT_KEYS || values.put(key, part.substring(separator + 1)) != null) return null
        }
        val intentId = values["intentId"] ?: return null
        val grantCode = values["grantCode"] ?: return null
        // Both values are validated only after the whole fragment has been read, so a bad value
        // cannot be hidden by key order.
        if (!CommunityAppAuthProtocol.isId(intentId) || !GRANT_PATTERN.matches(grantCode)) return null
        return Callback(mode, intentId, grantCode)
    }

    /**
     * The fragment is only parsed far enough to recover the intent identity; no grant code is
     * read from it.
     */
    fun recoveryHint(raw: String?): RecoveryHint? {
        if (raw.isNullOrBlank()) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (uri.scheme != "https" ||
            !uri.host.equals(origin.host, ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.port != -1 ||
            uri.rawQuery != null ||
            uri.rawPath == null ||
            uri.rawPath != uri.path
        ) return null
        val mode = CommunityAppAuthMode.fromCallbackPath(uri.rawPath) ?: return null
        val rawFragment = uri.rawFragment
        // Any defect in the fragment yields a hint with a null intentId rather than no hint.
        // Defects include encoded characters, no intentId, two intentId entries (singleOrNull) or
        // an invalid id. Parts without '=' or with an empty key are dropped.
        val fragmentIntentId = rawFragment
            ?.takeUnless { '%' in it || '+' in it }
            ?.split(*charArrayOf())
            ?.mapNotNull {
                val separator = it.indexOf('=')
                if (separator > 0) it.substring(0, separator) to it.substring(separator + 1) else null
            }
            ?.singleOrNull { it.first == "intentId" }
            ?.second
            ?.takeIf(CommunityAppAuthProtocol::isId)
        return RecoveryHint(mode, fragmentIntentId)
    }

    fun restartRequiredUrl(mode: CommunityAppAuthMode, partnerId: String?): String =
        restartRequiredUrlAt(expectedOrigin, mode, partnerId)

    /**
     * Builds the restart URL on an exact HTTPS origin. The partner id is only appended when it
     * is a valid id.
     */
    fun restartRequiredUrlAt(targetOrigin: String, mode: CommunityAppAuthMode, partnerId: String?): String {
        require(CommunityBridgeOriginPolicy.isExactHttpsOrigin(targetOrigin))
        // A null or invalid partner id is left out, but the URL is still built. A valid one is
        // form-encoded as UTF-8.
        return if (partnerId != null && CommunityAppAuthProtocol.isId(partnerId)) {
            "$targetOrigin${mode.callbackPath}?app_auth=restart_required&mode=${mode.wireValue}" +
                "&partner_id=${URLEncoder.encode(partnerId, StandardCharsets.UTF_8.name())}"
        } else {
            "$targetOrigin${mode.callbackPath}?app_auth=restart_required&mode=${mode.wireValue}"
        }
    }

    /**
     * Compares an already split scheme, host and port against the expected origin.
     */
    fun isExactSourceOrigin(scheme: String?, host: String?, port: Int): Boolean =
        scheme == "https" && host.equals(origin.host, ignoreCase = true) && port == -1

    /**
     * canonicalUrl writes the values back unencoded. This matches parse, which only accepts
     * fragments without '%' or '+'.
     */
    data class Callback(
        val mode: CommunityAppAuthMode,
        val intentId: String,
        val grantCode: String,
    ) {
        /** Rebuilds the callback URL for the given origin. */
        fun canonicalUrl(origin: String): String =
            "$origin${mode.callbackPath}#intentId=$intentId&grantCode=$grantCode"
    }

    internal data class RecoveryHint(
        val mode: CommunityAppAuthMode,
        val intentId: String?,
    )

    companion object {
        private val CALLBACK_FRAGMENT_KEYS = setOf("intentId", "grantCode")
        private val GRANT_PATTERN = Regex("")
    }
}
