package com.h5.shell.runtime

import android.webkit.WebChromeClient
import java.net.URI
import java.util.Locale

/**
 * Pure DTO, callback, and source validation for the community image chooser.
 */
object CommunityImageChooserPolicy {
    val IMAGE_TYPES = setOf(
        "image/jpeg",
        "image/png",
        "image/webp",
        "image/avif",
        "image/gif",
    )

    const val MAX_IMAGES = 9
    /**
     * 8 MiB, or 8,388,608 bytes.
     */
    const val MAX_BYTES = 8L * 1024L * 1024L

    /**
     * Normalizes a WebView upload descriptor only when every advertised accept
     * token is an image MIME. A single unknown token, capture, or any mode other
     * than open/open-multiple fails closed.
     */
    fun acceptedTypes(raw: Array<String>, mode: Int, capture: Boolean): Set<String>? {
        // && binds tighter than ||, so capture alone rejects, as does any mode besides the two
        // open modes.
        if (capture ||
            mode != WebChromeClient.FileChooserParams.MODE_OPEN &&
            mode != WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
        ) return null
        // Splits comma lists and drops blanks, so ["image/png, IMAGE/JPEG", ""] yields image/png
        // and image/jpeg.
        val tokens = raw.flatMap { it.split(',') }
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() }
        if (tokens.isEmpty() || !tokens.all { it == "image/*" || it in IMAGE_TYPES }) return null
        // A wildcard anywhere, even beside specific types, widens to the whole IMAGE_TYPES set.
        return if ("image/*" in tokens) IMAGE_TYPES else tokens.toSet()
    }

    /**
     * Accepts only content:// URIs with a plain authority, a non-blank path,
     * no query or fragment, and no "." or ".." path segments.
     */
    fun safeContentUri(raw: String): Boolean {
        if (raw.length > 8192) return false
        val uri = runCatching { URI(raw) }.getOrNull() ?: return false
        if (uri.scheme != "content") return false
        val authority = uri.rawAuthority ?: return false
        // uri.path is percent-decoded, so an encoded dot segment such as %2E%2E is still caught;
        // the authority pattern allows no userinfo or port.
        return Regex("[A-Za-z0-9_.-]+").matches(authority) && uri.rawQuery == null &&
            uri.rawFragment == null && !uri.path.isNullOrBlank() &&
            uri.path.split('/').none { it == "." || it == ".." }
    }

    /**
     * Single mode takes exactly one URI; duplicates are compared as exact strings.
     */
    fun validSelection(uris: List<String>, multiple: Boolean): Boolean = uris.size in 1..(if (multiple) MAX_IMAGES else 1) &&
        uris.distinct().size == uris.size && uris.all(::safeContentUri)

    /** The MIME must be an allowed image type the page accepted, and the size within 1..MAX_BYTES. */
    fun validMetadata(mime: String?, bytes: Long, accepted: Set<String>): Boolean =
        mime in IMAGE_TYPES && mime in accepted && bytes in 1..MAX_BYTES

    /** Identifies the page that owns a chooser operation. */
    data class Page(
        val renderer: Long,
        val document: Long,
        val url: String,
        val manifestVersion: Int,
    )
}
