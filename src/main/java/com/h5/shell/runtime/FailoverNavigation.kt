/*
 * Rebuilds the URL the user was on so that it points at another manifest host, keeping its raw
 * path, query and fragment. Both public entry points first normalize the manifest hosts into a
 * set. They then pass the source through trustedHttpsUrl. normalizedManifestHost is also used to
 * check single hosts elsewhere.
 */
package com.h5.shell.runtime

import java.net.URI
import java.util.Locale

/**
 * 将用户停留 URL 重新锚定到另一个受信 host 上的同一 HTTPS path/query/fragment。
 *
 * Source URL 必须：
 * - 是受限大小的绝对 HTTPS URL（无 userinfo，端口为默认或 443）；
 * - host 在 `manifestHosts` 规范化后的集合中；
 * - null / blank / 不受信的 source → 回落至目标 host 的根路径。
 */
internal object FailoverNavigation {
    /**
     * Checked on the trimmed input before URI parsing is attempted.
     */
    private const val MAX_SOURCE_URL_LENGTH = 16_384

    fun targetUrl(
        targetHost: String,
        sourceUrl: String?,
        manifestHosts: Collection<String>,
    ): String? {
        // A bad target makes the result null, while a bad source only falls back to the target
        // root.
        val normalizedTarget = normalizedManifestHost(targetHost) ?: return null
        val trustedHosts = manifestHosts.mapNotNullTo(mutableSetOf(), ::normalizedManifestHost)
        val source = trustedHttpsUrl(sourceUrl, trustedHosts)
        if (source == null) return "https://$normalizedTarget/"
        val path = source.rawPath?.takeIf { it.startsWith("/") && it.isNotEmpty() } ?: "/"
        return buildString {
            append("https://")
            append(normalizedTarget)
            append(path)
            source.rawQuery?.let { append('?').append(it) }
            source.rawFragment?.let { append('#').append(it) }
        }
    }

    /**
     * Returns the lowercased host only when the URL passes the same checks as a targetUrl source.
     */
    internal fun trustedHost(url: String?, manifestHosts: Collection<String>): String? {
        val trusted = manifestHosts.mapNotNullTo(mutableSetOf(), ::normalizedManifestHost)
        return trustedHttpsUrl(url, trusted)?.host?.lowercase(Locale.ROOT)
    }

    /**
     * Accepts only a bare host. " Foo.com " gives "foo.com"; "a.example:443" and "a.example/x"
     * give null through the port and path checks.
     */
    internal fun normalizedManifestHost(raw: String): String? {
        val host = raw.trim().lowercase(Locale.ROOT)
        if (
            host.isEmpty() ||
            host.length > 253 ||
            host.any(Char::isISOControl)
        ) return null
        // The URI constructor throws on malformed input, and runCatching turns that into null.
        val parsed = runCatching { URI("https://$host") }.getOrNull() ?: return null
        val parsedHost = parsed.host?.lowercase(Locale.ROOT) ?: return null
        if (
            parsedHost != host ||
            parsed.rawUserInfo != null ||
            parsed.port != -1 ||
            (parsed.rawPath ?: "").isNotEmpty() ||
            parsed.rawQuery != null ||
            parsed.rawFragment != null
        ) return null
        return parsedHost
    }

    /**
     * 验证 source URL 为绝对 HTTPS URL（无 userinfo，端口为默认或 443），host 在 `trustedHosts` 内。
     */
    private fun trustedHttpsUrl(
        raw: String?,
        trustedHosts: Set<String>,
    ): URI? {
        val candidate = raw?.trim().orEmpty()
        if (
            candidate.isEmpty() ||
            candidate.length > MAX_SOURCE_URL_LENGTH ||
            candidate.any(Char::isISOControl)
        ) return null

        val uri = runCatching { URI(candidate) }.getOrNull() ?: return null
        // host is null for relative URLs and authorities that URI cannot parse as a server, so
        // those are rejected.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (
            !uri.scheme.equals("https", ignoreCase = true) ||
            uri.rawUserInfo != null ||
            uri.port !in setOf(-1, 443) ||
            host !in trustedHosts
        ) return null
        return uri
    }
}
