/*
 * Fetches the domains manifest from one host over HTTPS and decodes it, with the whole fetch
 * bounded by a single deadline and a cap on body size. fetchDomains checks the host, opens the
 * connection and arms a disconnect at the deadline. It then checks the status and content type and
 * passes the stream to readBoundedBytes. Before each read, readBoundedBytes recomputes the time
 * left and pushes it into the connection's read timeout through beforeRead. decodeDomainsResponse
 * then parses the bytes with lenient or strict JSON, and every failure along the way yields null
 * rather than an exception.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.protocol.CommunityStrictJsonWire
import kotlinx.serialization.json.Json
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ScheduledFuture

object ShellHttp {
    private const val DEFAULT_TIMEOUT_MS: Int = 5_000
    /**
     * 384 * 1024 = 393,216 bytes; larger bodies are rejected, whether they are declared or read.
     */
    const val MAX_DOMAINS_BODY_BYTES: Int = 384 * 1024
    private const val NANOS_PER_MILLISECOND: Long = 1_000_000L
    private val json = Json { ignoreUnknownKeys = true }
    private val strictCommunityJson = Json { ignoreUnknownKeys = false }

    fun fetchDomains(
        host: String,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        strictCommunity: Boolean = false,
    ): AppDomainsResponse? {
        // HttpURLConnection treats a timeout of 0 as infinite and rejects negative values, so both
        // are refused before any network work.
        if (timeoutMs <= 0) return null
        var conn: HttpURLConnection? = null
        var futureCancel: ScheduledFuture<*>? = null
        return try {
            // The deadline is fixed once and every later timeout is derived from it, so the whole
            // fetch is bounded rather than each phase. For example, 5,000 ms becomes 5,000,000,000
            // ns ahead of now.
            val deadlineNanos =
                System.nanoTime() + timeoutMs.toLong() * NANOS_PER_MILLISECOND
            val normalized = FailoverNavigation.normalizedManifestHost(host) ?: return null
            // A host that normalizes to something different is refused rather than rewritten.
            if (normalized != host) {
                return null
            }
            val url = URL("https", normalized, "/app/v1/domains")
            val c = (url.openConnection() as HttpURLConnection)
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            c.requestMethod = "GET"
            // Redirects are not followed, so a 3xx status falls outside 200..299 and yields null.
            c.instanceFollowRedirects = false
            c.setRequestProperty("Accept", "application/json")
            conn = c
            // If a connect or read is still blocked when the budget runs out, it is torn down. The
            // finally block cancels this task on every exit.
            futureCancel = RallyRescue.scheduleDeadlineDisconnect(deadlineNanos) { c.disconnect() }
            val code = c.responseCode
            if (code !in 200..299) return null
            // The status line may have used most of the budget, so the read timeout shrinks to
            // what is left.
            val remainingAfterConnect = RallyRescue.remainingTimeoutMs(deadlineNanos)
            if (remainingAfterConnect <= 0) return null
            c.readTimeout = remainingAfterConnect
            // 只接受 Content-Type 为 application/json 的响应（分号后的参数不参与比较）。
            val contentType = c.contentType?.substringBefore(';')?.trim()?.lowercase()
            if (contentType != "application/json") return null
            // use closes the stream, and a null from the bounded read makes the whole fetch return
            // null.
            val bytes = c.inputStream.use { input ->
                readBoundedBytes(
                    input = input,
                    contentLength = c.contentLengthLong,
                    deadlineNanos = deadlineNanos,
                    beforeRead = { nextReadTimeoutMs ->
                        c.readTimeout = nextReadTimeoutMs
                    },
                )
            } ?: return null
            decodeDomainsResponse(bytes, strictCommunity)
        } catch (_: Throwable) {
            null
        } finally {
            // cancel(false) does not interrupt a disconnect that is already running.
            futureCancel?.cancel(false)
            conn?.disconnect()
        }
    }

    /**
     * Reads the whole stream or returns null on deadline expiry, a zero-byte read, more than
     * maxBytes, or a mismatch with a declared length. The clock is injectable.
     */
    internal fun readBoundedBytes(
        input: InputStream,
        contentLength: Long,
        maxBytes: Int = MAX_DOMAINS_BODY_BYTES,
        deadlineNanos: Long = Long.MAX_VALUE,
        nanoTime: () -> Long = System::nanoTime,
        beforeRead: (Int) -> Unit = {},
    ): ByteArray? {
        // -1 means the length is unknown, anything lower is invalid, and a declared length above
        // the cap is refused before reading.
        if (maxBytes <= 0 || contentLength < -1 || contentLength > maxBytes.toLong()) return null
        val initialSize = when (contentLength) {
            in 0..maxBytes.toLong() -> contentLength.toInt()
            else -> 1024
        }

        val buffer = ByteArrayOutputStream(initialSize)
        val chunk = ByteArray(4096)
        var total = 0
        while (true) {
            val currentTimeoutMs = RallyRescue.remainingTimeoutMs(deadlineNanos, nanoTime)
            if (currentTimeoutMs <= 0) return null
            beforeRead(currentTimeoutMs)
            // Asks for at most one byte beyond the allowance, so an oversized body is caught. With
            // maxBytes 393,216 and total 393,216 it requests 1 byte, and any byte read pushes
            // total over the cap.
            val read = input.read(chunk, 0, (maxBytes + 1 - total).coerceAtMost(chunk.size))
            // A read can block past the deadline, so time is checked again before its data is
            // used.
            if (RallyRescue.remainingTimeoutMs(deadlineNanos, nanoTime) <= 0) return null
            if (read < 0) break
            // The requested length is always at least 1, so a zero-byte read is treated as failure
            // instead of looping.
            if (read == 0) return null
            total += read
            if (total > maxBytes) return null
            buffer.write(chunk, 0, read)
        }

        // A truncated or overlong body that does not match the declared length returns null.
        if (contentLength >= 0L && total.toLong() != contentLength) return null
        return buffer.toByteArray()
    }

    internal fun readBoundedUtf8(
        input: InputStream,
        contentLength: Long,
        maxBytes: Int = MAX_DOMAINS_BODY_BYTES,
        deadlineNanos: Long = Long.MAX_VALUE,
        nanoTime: () -> Long = System::nanoTime,
        beforeRead: (Int) -> Unit = {},
    ): String? = readBoundedBytes(input, contentLength, maxBytes, deadlineNanos, nanoTime, beforeRead)
        ?.toString(Charsets.UTF_8)

    internal fun decodeDomainsResponse(bytes: ByteArray, strictCommunity: Boolean): AppDomainsResponse? = runCatching {
        // In strict mode the bytes first go through CommunityStrictJsonWire.decode (null aborts)
        // and unknown keys fail parsing; runCatching turns any parse error into null.
        val text = if (strictCommunity) CommunityStrictJsonWire.decode(bytes) ?: return null else bytes.toString(Charsets.UTF_8)
        (if (strictCommunity) strictCommunityJson else json).decodeFromString(AppDomainsResponse.serializer(), text)
    }.getOrNull()
}
