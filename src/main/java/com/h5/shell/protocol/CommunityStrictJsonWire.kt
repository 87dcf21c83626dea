/*
 * Checks JSON text strictly before any lenient parser sees it. Bytes are first decoded as UTF-8
 * with bad input rejected. A recursive-descent Scanner then walks the whole text and fails on any
 * syntax error, a repeated key within one object, an unpaired surrogate escape, or trailing
 * content. decodeCommunityManifest adds a second pass that parses with kotlinx.serialization and
 * limits each known manifest section to its allowed keys. Public functions return the decoded text
 * on success and null on any failure, instead of throwing.
 */
package com.h5.shell.protocol

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/** Strict JSON validator with duplicate-key rejection at every object depth. */
object CommunityStrictJsonWire {
    private val MANIFEST_KEYS = setOf(
        "siteKey", "version", "issuedAt", "expiresAt", "communityAuthority", "entries", "rally", "nativeTheme",
    )
    private val AUTHORITY_KEYS = setOf(
        "schemaVersion", "authorityId", "trustBundleSha256", "activeKeyVersion", "revokedKeyVersions",
        "minimumManifestVersion", "maximumManifestLifetimeSeconds", "canonicalOrigin",
    )
    private val ENTRY_KEYS = setOf("host", "role", "kind", "order")
    private val RALLY_KEYS = setOf("kind", "locator", "order")
    private val NATIVE_THEME_KEYS = setOf(
        "schemaVersion", "revision", "colorScheme", "statusBarColor", "navigationBarColor",
        "surfaceColor", "inkColor", "accentColor",
    )

    /**
     * With REPORT, the decoder throws on invalid bytes instead of substituting replacement
     * characters. That exception and the check failure below are both caught by runCatching and
     * become null.
     */
    fun decode(bytes: ByteArray): String? = runCatching {
        val decoded = StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
        check(decodeText(decoded) != null) { "ambiguous JSON" }
        decoded
    }.getOrNull()

    /**
     * Returns source unchanged, so a caller can hand it to a lenient parser after syntax errors
     * and duplicate keys are already ruled out.
     */
    fun decodeText(source: String): String? =
        if (Scanner(source).consumeDocument()) source else null

    fun decodeCommunityManifest(bytes: ByteArray): String? =
        decode(bytes)?.takeIf { it.hasExactCommunityManifestKeys() }

    // Every object in the manifest may only carry its known keys; optional sections may be absent.
    private fun String.hasExactCommunityManifestKeys(): Boolean = runCatching {
        // A valid top-level value that is not an object, such as an array, gives false. Parse
        // exceptions are turned into false by getOrDefault below.
        val document = Json.parseToJsonElement(this) as? JsonObject ?: return false
        // hasOnly only rejects extra keys, so a section with missing keys still passes. For
        // example, {"siteKey":"a"} is accepted here.
        document.hasOnly(MANIFEST_KEYS) &&
            document["communityAuthority"].let { it == null || it is JsonObject && it.hasOnly(AUTHORITY_KEYS) } &&
            document["entries"].let { entries ->
                entries == null || entries is JsonArray && entries.all { it is JsonObject && it.hasOnly(ENTRY_KEYS) }
            } &&
            document["rally"].let { rally ->
                rally == null || rally is JsonArray && rally.all { it is JsonObject && it.hasOnly(RALLY_KEYS) }
            } &&
            document["nativeTheme"].let { it == null || it is JsonObject && it.hasOnly(NATIVE_THEME_KEYS) }
    }.getOrDefault(false)

    /**
     * Subset test, so an empty object always passes.
     */
    private fun JsonObject.hasOnly(allowed: Set<String>): Boolean = keys.all { it in allowed }

    /**
     * index is the single cursor shared by every method. Each one consumes its construct and
     * leaves index just past it. Any failure throws through require or error, and consumeDocument
     * turns that into false.
     */
    private class Scanner(private val source: String) {
        private var index = 0
        fun consumeDocument(): Boolean = runCatching {
            // The final require rejects trailing content. For "{} {}", parsing stops with index at
            // 2 while the length is 5.
            whitespace(); value(); whitespace(); require(index == source.length); true
        }.getOrDefault(false)

        private fun value() {
            whitespace()
            // At end of input getOrNull gives null, which falls through to numberValue and fails
            // the match there.
            when (source.getOrNull(index)) {
                '{' -> objectValue()
                '[' -> arrayValue()
                '"' -> stringValue()
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                else -> numberValue()
            }
        }

        private fun objectValue() {
            expect('{')
            whitespace()
            if (take('}')) return
            val keys = mutableSetOf<String>()
            while (true) {
                require(source.getOrNull(index) == '"')
                require(keys.add(stringValue()))
                whitespace(); expect(':'); value(); whitespace()
                if (take('}')) return
                expect(','); whitespace()
            }
        }

        private fun arrayValue() {
            expect('['); whitespace()
            if (take(']')) return
            while (true) { value(); whitespace(); if (take(']')) return; expect(','); whitespace() }
        }

        private fun stringValue(): String {
            expect('"')
            val decoded = StringBuilder()
            while (true) {
                val character = source.getOrNull(index++) ?: error("unterminated string")
                when {
                    character == '"' -> return decoded.toString()
                    character == '\\' -> escapedCharacter(decoded)
                    character.code < 0x20 -> error("unescaped control")
                    else -> decoded.append(character)
                }
            }
        }

        private fun escapedCharacter(decoded: StringBuilder) {
            val escaped = source.getOrNull(index++) ?: error("unterminated escape")
            when (escaped) {
                '"' -> decoded.append('"')
                '\\' -> decoded.append('\\')
                '/' -> decoded.append('/')
                'b' -> decoded.append('\b')
                'f' -> decoded.append('\u000C')
                'n' -> decoded.append('\n')
                'r' -> decoded.append('\r')
                't' -> decoded.append('\t')
                'u' -> {
                    val unit = unicodeUnit()
                    if (unit in 0xD800..0xDBFF) {
                        // A high surrogate must be followed by an escaped low surrogate.
                        require(source.getOrNull(index) == '\\' && source.getOrNull(index + 1) == 'u')
                        index += 2
                        val low = unicodeUnit()
                        require(low in 0xDC00..0xDFFF)
                        decoded.appendCodePoint(0x10000 + ((unit - 0xD800) shl 10) + (low - 0xDC00))
                    } else {
                        // A low surrogate that has no high surrogate before it is rejected.
                        require(unit !in 0xDC00..0xDFFF)
                        decoded.append(unit.toChar())
                    }
                }
                else -> error("unknown escape")
            }
        }

        private fun unicodeUnit(): Int {
            require(index + 4 <= source.length)
            val value = source.substring(index, index + 4).toIntOrNull(16)
            if (value == null) error("bad unicode")
            index += 4
            return value
        }

        private fun numberValue() {
            val matched = NUMBER.find(source, index)
            // find searches forward from index, so the match must also start exactly at index. The
            // leading-zero rule means "01" matches only "0", and the leftover "1" then fails at
            // the caller's next expect or take.
            require(matched != null && matched.range.first == index)
            index = matched.range.last + 1
        }

        private fun literal(expected: String) {
            require(source.startsWith(expected, index)); index += expected.length
        }

        private fun whitespace() {
            // Only the four JSON whitespace characters are skipped. Other Unicode spaces stop the
            // loop and fail later as unexpected input.
            while (source.getOrNull(index) in JSON_WHITESPACE) index++
        }

        private fun expect(expected: Char) {
            require(source.getOrNull(index) == expected); index++
        }

        /**
         * Consumes the character only when it matches, so callers can test for an optional closing
         * bracket. expect is used where the character is required.
         */
        private fun take(expected: Char): Boolean = (source.getOrNull(index) == expected).also { if (it) index++ }

        companion object {
            private val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")
            private val JSON_WHITESPACE = setOf(' ', '\n', '\r', '\t')
        }
    }
}
