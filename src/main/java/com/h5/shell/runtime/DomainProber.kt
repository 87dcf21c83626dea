/*
 * Picks a working domain from a manifest by probing candidates over HTTPS. Entries are classified
 * by kind, narrowed to navigation candidates, sorted by order, and then probed either one after
 * another (firstAlive) or in a staggered race (firstAliveRaced), where the first success wins and
 * the rest are cancelled. Origin entries are judged by the ping status and site key, with an
 * optional health-check fallback. Redirect entries are judged by whether their unfollowed redirect
 * points into the origin host set. The decision functions are pure so they can be tested without a
 * network, and in the raced path a ConnectionHandle ties coroutine cancellation to disconnecting
 * the blocking connection.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.AppPingResponse
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json

/**
 * 域名试探核心（纯逻辑 + HTTP），便于单测覆盖分类与首活选择。
 *
 * - origin：GET https://<host>/app/v1/ping；2xx 且 siteKey 匹配 → ALIVE；
 *   非 strict 模式下 404 时回退试 /healthz（≥200 <300 = ALIVE）；其它非 2xx 或 siteKey 不匹配 → DEAD。
 * - redirect：GET /，3xx 且 Location host ∈ origin-set → ALIVE（不 follow）。
 * - rally：不放入 navigation 候选，不参与试探。
 */
object DomainProber {
    /**
     * Applied separately as both the connect timeout and the read timeout of each request. An
     * origin probe that falls back to healthz makes two requests, so one probe can take well
     * beyond this value.
     */
    const val DEFAULT_TIMEOUT_MS = 3000
    /**
     * A response declaring a larger Content-Length is not read at all. A larger streamed body
     * makes readBoundedUtf8 return null.
     */
    const val MAX_PROBE_BODY_BYTES = 8 * 1024

    enum class Kind { ORIGIN, REDIRECT, RALLY }

    /**
     * status -1 marks a request that could not be built, was refused by a cancelled handle, or
     * threw.
     */
    private data class ProbeResult(val status: Int, val body: String?, val location: String?)

    /**
     * Any kind value other than the two literals, including an unexpected spelling, is treated as
     * ORIGIN.
     */
    fun kindOf(entry: DomainManifestEntry): Kind =
        when (entry.kind) {
            "redirect" -> Kind.REDIRECT
            "rally" -> Kind.RALLY
            else -> Kind.ORIGIN
        }

    /**
     * manifest 条目是否是**壳可自动导航/试探**的域名候选。
     *
     * 三个条件须同时满足：
     * 1. role ∈ {primary, failover}
     * 2. kind != rally
     * 3. host 归一化后仍非空
     */
    fun isNavigationCandidate(entry: DomainManifestEntry): Boolean =
        entry.role in setOf("primary", "failover") &&
            kindOf(entry) != Kind.RALLY &&
            FailoverNavigation.normalizedManifestHost(entry.host) != null

    /**
     * Hosts are trimmed, lowercased and deduplicated. Only origin-kind navigation candidates
     * contribute, so a redirect can never validate against a rally or redirect host.
     */
    fun originHostSet(manifest: DomainManifest): Set<String> =
        manifest.entries
            .asSequence()
            .filter(::isNavigationCandidate)
            .filter { kindOf(it) == Kind.ORIGIN }
            .map { it.host.trim().lowercase() }
            .filter { it.isNotEmpty() }
            .toSet()

    /**
     * origin 条目的 ping 判定 —— 把 probeOrigin 的 HTTP 分类抽成纯函数以便单测。
     *
     * @param strictSiteKey true = ping 必须返回 2xx + 匹配 siteKey，404 **不**回退 /healthz。
     *   默认 false 保留 404 → healthz 回退。
     */
    fun originPingDecision(
        status: Int,
        bodySiteKey: String?,
        expectedSiteKey: String,
        strictSiteKey: Boolean = false,
    ): OriginPingDecision =
        when {
            // The 404 check comes first. With strict off, a 404 always goes to healthz whatever
            // the body holds. With strict on, 404 falls to DEAD. A 200 whose key is null or
            // different is also DEAD.
            status == 404 && !strictSiteKey -> OriginPingDecision.TRY_HEALTHZ
            status in 200..299 && bodySiteKey == expectedSiteKey -> OriginPingDecision.ALIVE
            else -> OriginPingDecision.DEAD
        }

    enum class OriginPingDecision { ALIVE, DEAD, TRY_HEALTHZ }

    /** redirect 条目判定：3xx 且 Location host ∈ originHostSet。 */
    fun redirectDecision(
        status: Int,
        location: String?,
        originHosts: Set<String>,
    ): Boolean =
        status in 300..399 &&
            FailoverNavigation.trustedHost(location, originHosts) != null

    /**
     * 按 `order` 升序列出 manifest 条目。
     */
    fun orderedEntries(
        manifest: DomainManifest,
    ): List<DomainManifestEntry> =
        manifest.entries.sortedBy { it.order }

    /**
     * 顺序试探 manifest，返回第一个通过试探的候选。
     * skipHost 用于 failover 跳过当前已打不开的域。
     */
    fun firstAlive(
        manifest: DomainManifest,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        skipHost: String? = null,
        strictSiteKey: Boolean = false,
    ): DomainManifestEntry? {
        // Built from the whole manifest before skipHost is applied, so a redirect that points at
        // the skipped host still counts as alive.
        val originHosts = originHostSet(manifest)
        // The sequence is lazy, so probing stops at the first success. In the worst case this
        // blocks the calling thread for every candidate's timeouts in turn. skipHost is compared
        // by exact string equality, without trimming or lowercasing.
        return orderedEntries(manifest)
            .asSequence()
            .filter { it.host != skipHost }
            .filter(::isNavigationCandidate)
            .firstOrNull { probeEntry(it, manifest.siteKey, originHosts, timeoutMs, strictSiteKey) }
    }

    /**
     * 并发试探版：逐条错峰发起探测（间隔 [staggerMs]），返回**最先**通过的候选。
     *
     * 与 [firstAlive] 的区别：≥2 条候选时不再串行守满每条超时，首通即返，并取消
     * 其余在途探测。全部不通（或候选为空）返回 null。判定判据与串行版相同。
     *
     * 候选集合按 skipHost 与 [isNavigationCandidate] 过滤；落选的在途 probe 随之取消。
     */
    suspend fun firstAliveRaced(
        manifest: DomainManifest,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        skipHost: String? = null,
        staggerMs: Long = 250L,
        strictSiteKey: Boolean = false,
        probe: suspend (DomainManifestEntry) -> Boolean =
            defaultProbe(manifest, timeoutMs, strictSiteKey),
    ): DomainManifestEntry? {
        // Eager list, because its indices set each racer's start delay.
        val entries = orderedEntries(manifest).filter { it.host != skipHost && isNavigationCandidate(it) }
        if (entries.isEmpty()) return null
        // coroutineScope does not return until every child ends, which is why the losers are
        // cancelled explicitly below.
        return coroutineScope {
            // Only the first complete call takes effect; later calls from slower successes or the
            // watcher are ignored.
            val winner = CompletableDeferred<DomainManifestEntry?>()
            val racers =
                entries.mapIndexed { i, entry ->
                    launch {
                        // Example: with staggerMs 250 and three entries, probes start at 0, 250
                        // and 500 ms. If the first succeeds at 100 ms, the others are cancelled
                        // while still delayed and never send a request.
                        delay(staggerMs * i)
                        // Any exception thrown by the probe counts as a failed probe rather than
                        // ending the race.
                        val ok = runCatching { probe(entry) }.getOrDefault(false)
                        if (ok) winner.complete(entry)
                    }
                }
            // Completes with null only after every racer has finished without a winner. If a
            // winner was already set, this completion is a no-op.
            val watcher =
                launch {
                    racers.joinAll()
                    winner.complete(null)
                }
            val result = winner.await() // 首通 complete 立即返；全转 false → null
            // Without these cancels, the scope would keep waiting for the remaining in-flight
            // probes to time out.
            watcher.cancel()
            racers.forEach { it.cancel() }
            result
        }
    }

    private fun defaultProbe(
        manifest: DomainManifest,
        timeoutMs: Int,
        strictSiteKey: Boolean,
    ): suspend (DomainManifestEntry) -> Boolean {
        // Computed once and captured, so all racers share one origin host set.
        val originHosts = originHostSet(manifest)
        return { entry -> cancellableProbeEntry(entry, manifest.siteKey, originHosts, timeoutMs, strictSiteKey) }
    }

    /**
     * Blocking overload with no handle, so only the timeouts can end it.
     */
    fun probeEntry(
        entry: DomainManifestEntry,
        expectedSiteKey: String,
        originHosts: Set<String>,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        strictSiteKey: Boolean = false,
    ): Boolean = probeEntry(entry, expectedSiteKey, originHosts, timeoutMs, strictSiteKey, null)

    /**
     * The handle, when present, is threaded through to every request so that a cancel can
     * disconnect whichever one is active.
     */
    private fun probeEntry(
        entry: DomainManifestEntry,
        expectedSiteKey: String,
        originHosts: Set<String>,
        timeoutMs: Int,
        strictSiteKey: Boolean,
        connectionHandle: ConnectionHandle?,
    ): Boolean =
        when (kindOf(entry)) {
            Kind.ORIGIN -> probeOrigin(entry.host, expectedSiteKey, timeoutMs, strictSiteKey, connectionHandle)
            Kind.REDIRECT -> probeRedirect(entry.host, originHosts, timeoutMs, connectionHandle)
            // firstAlive/firstAliveRaced 都先过滤掉 rally；直接调到也一律视为不可达。
            Kind.RALLY -> false
        }

    fun probeOrigin(
        host: String,
        expectedSiteKey: String,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        strictSiteKey: Boolean = false,
    ): Boolean = probeOrigin(host, expectedSiteKey, timeoutMs, strictSiteKey, null)

    private fun probeOrigin(
        host: String,
        expectedSiteKey: String,
        timeoutMs: Int,
        strictSiteKey: Boolean,
        connectionHandle: ConnectionHandle?,
    ): Boolean {
        // The body is read only for 2xx responses within the size cap, so a non-2xx ping yields no
        // site key.
        val primary =
            httpGet(
                host = host,
                path = "/app/v1/ping",
                timeoutMs = timeoutMs,
                accept = "application/json",
                readBody = true,
                connectionHandle = connectionHandle,
            )
        // Unparseable JSON or an empty key gives null, which never equals the non-null expected
        // key, so a 2xx ping then counts as DEAD.
        val bodySiteKey = primary.body?.let(::extractSiteKey)
        return when (originPingDecision(primary.status, bodySiteKey, expectedSiteKey, strictSiteKey)) {
            OriginPingDecision.ALIVE -> true
            OriginPingDecision.DEAD -> false
            // The healthz body is not read and no site key is checked; any 2xx status counts as
            // alive.
            OriginPingDecision.TRY_HEALTHZ -> {
                val fallback =
                    httpGet(
                        host = host,
                        path = "/healthz",
                        timeoutMs = timeoutMs,
                        accept = "text/plain",
                        readBody = false,
                        connectionHandle = connectionHandle,
                    )
                fallback.status in 200..299
            }
        }
    }

    fun probeRedirect(
        host: String,
        originHosts: Set<String>,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
    ): Boolean = probeRedirect(host, originHosts, timeoutMs, null)

    private fun probeRedirect(
        host: String,
        originHosts: Set<String>,
        timeoutMs: Int,
        connectionHandle: ConnectionHandle?,
    ): Boolean {
        // Redirects are not followed, so a 3xx status and its Location header reach
        // redirectDecision directly. Any body is only read on 2xx and is not used here.
        val result =
            httpGet(
                host = host,
                path = "/",
                timeoutMs = timeoutMs,
                accept = "*/*",
                readBody = true,
                connectionHandle = connectionHandle,
            )
        return redirectDecision(result.status, result.location, originHosts)
    }

    /**
     * Ignoring unknown keys lets extra fields in the ping response decode without failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * A decode failure, for example from malformed JSON or a missing required field, becomes null
     * instead of propagating.
     */
    private fun extractSiteKey(body: String): String? =
        runCatching { json.decodeFromString(AppPingResponse.serializer(), body).siteKey.takeIf { it.isNotEmpty() } }.getOrNull()

    private fun httpGet(
        host: String,
        path: String,
        timeoutMs: Int,
        accept: String,
        readBody: Boolean,
        connectionHandle: ConnectionHandle?,
    ): ProbeResult {
        // openConnection does not touch the network. A failure here, such as a malformed host,
        // returns -1 without any request being sent.
        val connection =
            runCatching {
                val conn = URL("https://$host$path").openConnection() as HttpURLConnection
                conn.connectTimeout = timeoutMs
                conn.readTimeout = timeoutMs
                conn.requestMethod = "GET"
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("Accept", accept)
                conn
            }.getOrElse { return ProbeResult(status = -1, body = null, location = null) }
        return try {
            // attach refuses once the handle is cancelled, so a probe cancelled before this point
            // never sends its request.
            if (connectionHandle != null && !connectionHandle.attach(connection)) {
                connection.disconnect()
                return ProbeResult(status = -1, body = null, location = null)
            }
            // The request is sent and this call blocks here. A concurrent cancel disconnects this
            // same connection from another thread.
            val code = connection.responseCode
            val location = connection.getHeaderField("Location")
            val body =
                if (readBody &&
                    code in 200..299 &&
                    connection.contentLengthLong <= MAX_PROBE_BODY_BYTES
                ) {
                    connection.inputStream.use { stream -> readBoundedUtf8(stream) }
                } else {
                    null
                }
            ProbeResult(status = code, body = body, location = location)
        } catch (_: Throwable) {
            ProbeResult(status = -1, body = null, location = null)
        } finally {
            // Detach comes before disconnect so the handle stops referencing this connection.
            // Disconnect runs on every path, even if cancel already disconnected it.
            connectionHandle?.detach(connection)
            connection.disconnect()
        }
    }

    /** 读取至多 [maxBytes] 字节并按 UTF-8 解码；超出上限返回 null。 */
    internal fun readBoundedUtf8(input: InputStream, maxBytes: Int = MAX_PROBE_BODY_BYTES): String? {
        if (maxBytes <= 0) return null
        val output = ByteArrayOutputStream(minOf(maxBytes, 1024))
        val chunk = ByteArray(1024)
        var total = 0
        while (true) {
            // The reader asks for up to maxBytes + 1 bytes to detect overflow. Example with 8192:
            // after 8192 bytes, one more byte is requested; if it arrives, total is 8193 and the
            // result is null, while EOF at exactly 8192 decodes normally.
            val remaining = maxBytes + 1 - total
            val toRead = minOf(chunk.size, remaining)
            val read = input.read(chunk, 0, toRead)
            // Invalid UTF-8 sequences are replaced during decoding rather than rejected.
            if (read < 0) return output.toByteArray().toString(Charsets.UTF_8)
            // remaining is always at least 1 here, so a zero-length read means the stream
            // misbehaved and is treated as failure.
            if (read == 0) return null
            total += read
            if (total > maxBytes) return null
            output.write(chunk, 0, read)
        }
    }

    /**
     * Runs the blocking probe on the IO dispatcher inside a cancellable suspension. This lets a
     * cancelled racer return at once and abort its socket instead of waiting out the timeouts.
     */
    private suspend fun cancellableProbeEntry(
        entry: DomainManifestEntry,
        expectedSiteKey: String,
        originHosts: Set<String>,
        timeoutMs: Int,
        strictSiteKey: Boolean,
    ): Boolean =
        kotlinx.coroutines.coroutineScope {
            val connectionHandle = ConnectionHandle()
            suspendCancellableCoroutine { continuation ->
                val worker =
                    launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
                        val result =
                            runCatching {
                                probeEntry(
                                    entry = entry,
                                    expectedSiteKey = expectedSiteKey,
                                    originHosts = originHosts,
                                    timeoutMs = timeoutMs,
                                    strictSiteKey = strictSiteKey,
                                    connectionHandle = connectionHandle,
                                )
                            }.getOrDefault(false)
                        // A continuation that was already cancelled is not resumed, so a late
                        // result is simply dropped.
                        if (continuation.isActive) continuation.resume(result)
                    }
                // worker.cancel alone cannot interrupt blocking socket I/O, so the handle also
                // disconnects the active connection to unblock the worker thread.
                continuation.invokeOnCancellation {
                    connectionHandle.cancel()
                    worker.cancel()
                }
                worker.start()
            }
        }

    /**
     * Shared between the worker thread that attaches and detaches and the cancelling coroutine. It
     * holds at most one connection at a time, since the ping and the healthz request run one after
     * the other. Once cancelled, it stays cancelled.
     */
    private class ConnectionHandle {
        @Volatile private var cancelled = false

        @Volatile private var connection: HttpURLConnection? = null

        @Synchronized
        fun attach(candidate: HttpURLConnection): Boolean {
            if (cancelled) return false
            connection = candidate
            return true
        }

        @Synchronized
        fun detach(candidate: HttpURLConnection) {
            // The identity check keeps a stale detach from clearing a connection that was attached
            // later.
            if (connection === candidate) connection = null
        }

        /**
         * The flag and the reference are swapped under the lock, but disconnect runs outside it so
         * a slow disconnect cannot stall attach or detach.
         */
        fun cancel() {
            val active =
                synchronized(this) {
                    cancelled = true
                    connection.also { connection = null }
                }
            active?.disconnect()
        }
    }

    /**
     * 取 URL 的 host（小写）。
     */
    fun hostOf(url: String?): String? {
        // A null URL becomes an empty string and ends in null because it has no scheme separator.
        val trimmed = url?.trim().orEmpty()
        val schemeSep = trimmed.indexOf("://")
        if (schemeSep < 0) return null
        val rest = trimmed.substring(schemeSep + 3)
        val end = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (end < 0) rest else rest.substring(0, end)
        if (authority.isEmpty()) return null
        // Taking the part after the last '@' also copes with '@' characters inside the user info.
        val withoutUserInfo = authority.substringAfterLast('@')
        val host =
            if (withoutUserInfo.startsWith("[")) {
                val close = withoutUserInfo.indexOf(']')
                if (close < 0) return null
                withoutUserInfo.substring(1, close)
            } else {
                withoutUserInfo.substringBefore(':')
            }
        return host.trim().lowercase().takeIf(String::isNotEmpty)
    }
}
