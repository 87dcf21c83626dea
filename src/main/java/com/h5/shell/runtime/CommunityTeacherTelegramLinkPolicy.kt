/*
 * Checks teacher URLs against one fixed HTTPS origin and turns a token carried in the entry URL's
 * fragment into a one-time Grant. The constructor rejects any origin that is not exact, and every
 * later check builds on that origin and on entryUrl. capture accepts each well-formed token once,
 * and at most 128 tokens per instance.
 */
package com.h5.shell.runtime

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

class CommunityTeacherTelegramLinkPolicy(val canonicalOrigin: String) {
    val entryUrl: String = "$canonicalOrigin/teacher/telegram"

    // SHA-256 hex digests of tokens already captured, so each token is granted only once
    private val seen = linkedSetOf<String>()

    init {
        val uri = URI(canonicalOrigin)
        // The URI must hold only a scheme and a lowercase host, and re-serialise to the same text,
        // so an origin ending in "/" or ":443" fails.
        val exactOrigin = uri.scheme == "https" &&
            uri.host != null &&
            uri.host == uri.host?.lowercase(Locale.ROOT) &&
            uri.rawUserInfo == null &&
            uri.port == -1 &&
            uri.rawPath.isNullOrEmpty() &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.toASCIIString() == canonicalOrigin
        require(exactOrigin) { "Teacher App Link requires an exact canonical HTTPS origin" }
    }

    fun capture(raw: String?): Grant? {
        // The accepted length is entryUrl plus 7 for "#token=" plus 43 token characters, so any
        // trailing text is rejected.
        if (raw.isNullOrEmpty() || raw.length != entryUrl.length + "#token=".length + 43 || !raw.startsWith("$entryUrl#token=")) return null
        val token = raw.substring(entryUrl.length + "#token=".length)
        if (!TOKEN.matches(token)) return null
        val key = MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.US_ASCII))
            .joinToString("") { "%02x".format(it) }
        // A repeated token returns null, and once 128 keys are stored every new token does too;
        // rejected input is never stored.
        if (key in seen || seen.size >= MAX_GRANTS_PER_ACTIVITY) return null
        seen.add(key)
        return Grant(token)
    }

    fun isExactOriginUrl(raw: String?): Boolean {
        val value = raw?.let { runCatching { URI(it) }.getOrNull() } ?: return false
        // Only scheme, host, user info and port are compared, so any path, query or fragment
        // passes.
        return value.scheme == "https" && value.host == URI(canonicalOrigin).host && value.rawUserInfo == null && value.port == -1
    }

    /**
     * The bare entryUrl counts as well as a well-formed token URL.
     */
    fun isEntryDocument(raw: String?): Boolean =
        raw == entryUrl || raw?.let { it.startsWith("$entryUrl#token=") && it.length == entryUrl.length + "#token=".length + 43 && TOKEN.matches(it.substring(entryUrl.length + "#token=".length)) } == true

    fun isCleanWorkspace(raw: String?): Boolean = raw == "$canonicalOrigin/teacher"

    fun hasGrantFragment(raw: String?): Boolean =
        raw?.let { runCatching { URI(it) }.getOrNull() }?.let { it.path == "/teacher/telegram" && it.rawFragment != null } == true

    class Grant(private var token: String?) {
        /**
         * The first call returns the token and clears it, so later calls return null.
         */
        fun consume(): String? = token.also { token = null }
        fun discard() {
            token = null
        }
        override fun toString(): String = "TeacherTelegramGrant[redacted]"
    }

    companion object {
        private const val MAX_GRANTS_PER_ACTIVITY = 128
        private val TOKEN = Regex("^[A-Za-z0-9_-]{43}$")
    }
}
