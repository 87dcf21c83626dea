package com.h5.shell.runtime

import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.protocol.CommunityStrictJsonWire
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.ManifestCodec
import com.h5.shell.protocol.RallyEndpoint
import com.h5.shell.protocol.SignedEnvelope
import com.h5.shell.protocol.SigningKeys
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Fallback fetch path for the domain manifest. Ordered Rally endpoints are raced against one
 * absolute deadline; the first fetched candidate that [ManifestCodec] accepts and the caller
 * admits wins, and all remaining attempts are cancelled.
 */
object RallyRescue {
    const val DEFAULT_IPFS_GATEWAY = ""
    /** DoH is tried across independent resolvers, not across the record named by DNS. */
    val DEFAULT_DOH_HOSTS: List<String> = listOf("cloudflare-dns.com", "dns.google")
    /** Exact HTTPS gateway roots only. */
    val DEFAULT_IPFS_GATEWAYS: List<String> = listOf("", "https://dweb.link")
    const val DEFAULT_DOH_HOST = "cloudflare-dns.com"
    const val DEFAULT_TIMEOUT_MS = 8_000
    private const val MAX_PROVIDERS_PER_TRANSPORT = 4
    const val MAX_RALLY_ATTEMPTS = 16
    const val MAX_CONCURRENT_RALLY_REQUESTS = 4
    const val MAX_RALLY_BODY_BYTES = 262_144
    private const val NANOS_PER_MILLISECOND = 1_000_000L

    private val json = Json { ignoreUnknownKeys = true }
    private val strictCommunityJson = Json { ignoreUnknownKeys = false }
    private val DEADLINE_EXECUTOR: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "h5-rally-deadline").apply { isDaemon = true }
        }
    // Syntax checks for endpoint locators.
    private val DOH_NAME = Regex("")
    private val IPFS_CID = Regex("")

    /** A manifest accepted by [ManifestCodec] and admitted by the caller. */
    data class VerifiedRescue(
        val manifest: DomainManifest,
        /** Present when the fetched object declared a manifest version. */
        val response: AppDomainsResponse?,
    )

    fun rescue(
        keys: SigningKeys,
        cached: DomainManifest,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        dohHost: String = DEFAULT_DOH_HOST,
        ipfsGateway: String = DEFAULT_IPFS_GATEWAY,
        dohFallbackHosts: List<String> = DEFAULT_DOH_HOSTS.drop(1),
        ipfsFallbackGateways: List<String> = DEFAULT_IPFS_GATEWAYS.drop(1),
    ): DomainManifest? = rescueVerified(
        keys,
        cached,
        timeoutMs,
        dohHost,
        ipfsGateway,
        dohFallbackHosts,
        ipfsFallbackGateways,
    )?.manifest

    fun rescueVerified(
        keys: SigningKeys,
        cached: DomainManifest,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        dohHost: String = DEFAULT_DOH_HOST,
        ipfsGateway: String = DEFAULT_IPFS_GATEWAY,
        dohFallbackHosts: List<String> = DEFAULT_DOH_HOSTS.drop(1),
        ipfsFallbackGateways: List<String> = DEFAULT_IPFS_GATEWAYS.drop(1),
        admitCandidate: (VerifiedRescue) -> Boolean = { true },
    ): VerifiedRescue? {
        return firstAcceptedRallyRace(
            endpoints = cached.rally.orEmpty(),
            timeoutMs = timeoutMs,
            fetch = { endpoint, deadlineNanos ->
                fetchEnvelopeUntil(
                    endpoint,
                    deadlineNanos,
                    listOf(dohHost) + dohFallbackHosts,
                    listOf(ipfsGateway) + ipfsFallbackGateways,
                    strictCommunity = keys.communityTrust != null,
                )
            },
            accept = { fetched ->
                when (val result = ManifestCodec.accept(
                    keys,
                    fetched.envelope,
                    cached,
                    fetched.declaredManifestVersion,
                )) {
                    is ManifestCodec.Result.Accept -> VerifiedRescue(
                        result.manifest,
                        fetched.declaredManifestVersion?.let {
                            AppDomainsResponse(fetched.envelope, it)
                        },
                    ).takeIf { admitCandidate(it) }
                    is ManifestCodec.Result.Rejected -> null
                }
            },
        )
    }

    /**
     * Probes Rally endpoints concurrently under one origin deadline; each attempt is also bounded
     * by its per-endpoint budget. Fetched results are handed to [accept] in completion order, the
     * first non-null acceptance wins and all other attempts are cancelled.
     */
    internal fun <Fetched, Accepted : Any> firstAcceptedRallyRace(
        endpoints: List<RallyEndpoint>,
        timeoutMs: Int,
        maxConcurrency: Int = MAX_CONCURRENT_RALLY_REQUESTS,
        fetch: (RallyEndpoint, Long) -> Fetched?,
        accept: (Fetched) -> Accepted?,
    ): Accepted? {
        if (timeoutMs <= 0) return null
        if (maxConcurrency <= 0) return null
        val ordered = endpoints
            .sortedBy { it.order }
            .take(MAX_RALLY_ATTEMPTS)
        if (ordered.isEmpty()) return null

        val originDeadline = deadlineAfter(timeoutMs)
        val workerCount = minOf(maxConcurrency, MAX_CONCURRENT_RALLY_REQUESTS, ordered.size)
        val perAttemptMs = endpointBudgetMs(timeoutMs, ordered.size, workerCount)
        val threadNumber = AtomicInteger()
        val executor = Executors.newFixedThreadPool(workerCount) { runnable ->
            Thread(runnable, "h5-rally-race-${threadNumber.incrementAndGet()}").apply {
                isDaemon = true
            }
        }
        val completions = ExecutorCompletionService<Fetched?>(executor)
        val futures = ArrayList<Future<Fetched?>>(ordered.size)
        return try {
            ordered.forEach { endpoint ->
                futures += completions.submit(Callable {
                    // Do not start a queued remote attempt after the origin budget is spent.
                    if (remainingTimeoutMs(originDeadline) <= 0) null
                    else runCatching {
                        fetch(endpoint, minOf(originDeadline, deadlineAfter(perAttemptMs)))
                    }.getOrNull()
                })
            }
            repeat(ordered.size) {
                val waitMs = remainingTimeoutMs(originDeadline)
                if (waitMs <= 0) return null
                val completed = try {
                    completions.poll(waitMs.toLong(), TimeUnit.MILLISECONDS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return null
                } ?: return null
                val fetched = try {
                    completed.get()
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return null
                } catch (_: ExecutionException) {
                    null
                } catch (_: CancellationException) {
                    null
                }
                if (fetched != null) {
                    accept(fetched)?.let { return it }
                }
            }
            null
        } finally {
            futures.forEach { it.cancel(true) }
            executor.shutdownNow()
        }
    }

    /**
     * Divides the origin deadline across worker waves so later independent sources get a real
     * attempt while total latency remains bounded.
     */
    internal fun endpointBudgetMs(
        totalTimeoutMs: Int,
        endpointCount: Int,
        maxConcurrency: Int = MAX_CONCURRENT_RALLY_REQUESTS,
    ): Int {
        if (totalTimeoutMs <= 0 || endpointCount <= 0 || maxConcurrency <= 0) return 0
        val attempts = minOf(endpointCount, MAX_RALLY_ATTEMPTS)
        val workers = minOf(maxConcurrency, MAX_CONCURRENT_RALLY_REQUESTS, attempts)
        val waves = ((attempts + workers - 1) / workers).toLong()
        return ((totalTimeoutMs + waves - 1) / waves)
            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    /**
     * Returns the raw signed bundle (not yet verified), or null if the layer is missing,
     * fetch fails, or the bytes are not a parseable envelope. A null here means "try the
     * next layer".
     */
    fun fetchEnvelope(
        endpoint: RallyEndpoint,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS,
        dohHost: String = DEFAULT_DOH_HOST,
        ipfsGateway: String = DEFAULT_IPFS_GATEWAY,
        dohFallbackHosts: List<String> = DEFAULT_DOH_HOSTS.drop(1),
        ipfsFallbackGateways: List<String> = DEFAULT_IPFS_GATEWAYS.drop(1),
    ): SignedEnvelope? = fetchEnvelopeUntil(
        endpoint,
        deadlineAfter(timeoutMs),
        listOf(dohHost) + dohFallbackHosts,
        listOf(ipfsGateway) + ipfsFallbackGateways,
        strictCommunity = false,
    )?.envelope

    private fun fetchEnvelopeUntil(
        endpoint: RallyEndpoint,
        deadlineNanos: Long,
        dohHosts: List<String>,
        ipfsGateways: List<String>,
        strictCommunity: Boolean,
    ): FetchedEnvelope? = when (endpoint.kind) {
        // TXT (type 16): a data string holding the https JSON URL.
        "" -> endpoint.locator
            .takeIf { DOH_NAME.matches(it) }
            ?.let { dnsName -> firstProviderResult(dohHosts) { dohHost ->
                resolveDohTxtToUrl(dohHost, dnsName, deadlineNanos, strictCommunity)
                    ?.let { fetchEnvelopeFromUrl(it, deadlineNanos, strictCommunity) }
            } }
        // Locator is already a JSON URL.
        "https_object" -> endpoint.locator
            .takeIf { exactHttpsUrl(it) != null }
            ?.let { fetchEnvelopeFromUrl(it, deadlineNanos, strictCommunity) }
        "" -> endpoint.locator
            .takeIf { IPFS_CID.matches(it) }
            ?.let { cid -> firstProviderResult(ipfsGateways) { gatewayRoot ->
                fetchEnvelopeFromUrl(ipfsUrl(gatewayRoot, cid), deadlineNanos, strictCommunity)
            } }
        else -> null // unknown kind: skip layer, try the next
    }

    private data class FetchedEnvelope(
        val envelope: SignedEnvelope,
        val declaredManifestVersion: Int?,
    )

    // Tries each distinct provider in order, at most MAX_PROVIDERS_PER_TRANSPORT of them, and
    // returns the first non-null result.
    internal fun <T> firstProviderResult(
        providers: List<String>,
        attempt: (String) -> T?,
    ): T? = providers
        .distinct()
        .take(MAX_PROVIDERS_PER_TRANSPORT)
        .firstNotNullOfOrNull(attempt)

    fun ipfsUrl(gateway: String, cid: String) = gateway.trimEnd(*charArrayOf()) + "" + cid

    fun dohQueryUrl(dohHost: String, name: String) =
        "https://$dohHost/dns-query?name=$name&type=TXT"

    /** Pull the first TXT data string and treat it as the manifest JSON url. */
    @Serializable private data class DohResponse(val Answer: List<DohAnswer>? = null)
    @Serializable private data class DohAnswer(val name: String? = null, val type: Int = 0, val data: String? = null)

    fun parseDohTxtUrl(body: String): String? = runCatching {
        json.decodeFromString(DohResponse.serializer(), body).Answer
            ?.firstOrNull { it.type == 16 && !it.data.isNullOrBlank() }
            ?.data?.trim()?.removeSurrounding("\"")
            ?.let(::exactHttpsUrl)
            ?.toExternalForm()
    }.getOrNull()

    private fun resolveDohTxtToUrl(
        dohHost: String,
        name: String,
        deadlineNanos: Long,
        strictCommunity: Boolean,
    ): String? {
        val raw = httpGetString(
            dohQueryUrl(dohHost, name),
            deadlineNanos,
            "application/dns-json",
        ) ?: return null
        val body = if (strictCommunity) CommunityStrictJsonWire.decodeText(raw) ?: return null else raw
        return parseDohTxtUrl(body)
    }

    /** Decode an HTTP access wrapper or raw signed envelope; null on any failure. */
    private fun fetchEnvelopeFromUrl(
        url: String,
        deadlineNanos: Long,
        strictCommunity: Boolean,
    ): FetchedEnvelope? {
        val raw = httpGetString(url, deadlineNanos, "application/json") ?: return null
        val body = if (strictCommunity) CommunityStrictJsonWire.decodeText(raw) ?: return null else raw
        runCatching {
            val decoder = if (strictCommunity) strictCommunityJson else json
            val wrapped = decoder.decodeFromString(AppDomainsResponse.serializer(), body)
            return FetchedEnvelope(wrapped.envelope, wrapped.manifestVersion)
        }
        if (strictCommunity) return null
        // Only a genuinely unversioned signed bundle may use the raw compatibility shape.
        return runCatching {
            FetchedEnvelope(json.decodeFromString(SignedEnvelope.serializer(), body), null)
        }.getOrNull()
    }

    /** GET → response body as String, only on a 2xx; null on any network/HTTP error. */
    private fun httpGetString(urlString: String, deadlineNanos: Long, accept: String): String? {
        var connection: HttpURLConnection? = null
        var deadline: ScheduledFuture<*>? = null
        return try {
            val url = exactHttpsUrl(urlString) ?: return null
            val openTimeout = remainingTimeoutMs(deadlineNanos)
            if (openTimeout <= 0) return null
            connection = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = openTimeout
                readTimeout = openTimeout
                requestMethod = "GET"
                setRequestProperty("Accept", accept)
            }
            // The JDK read/connect timeouts are per operation; one callback bounds the producer.
            deadline = scheduleDeadlineDisconnect(deadlineNanos) { connection?.disconnect() }
            if (connection.responseCode !in 200..299) null
            else {
                val readTimeout = remainingTimeoutMs(deadlineNanos)
                if (readTimeout <= 0) return null
                connection.readTimeout = readTimeout
                connection.inputStream.use {
                    readResponseUtf8(it, connection.contentLengthLong, deadlineNanos) { remaining ->
                        connection?.readTimeout = remaining
                    }
                }
            }
        } catch (_: Throwable) {
            null
        } finally {
            deadline?.cancel(false)
            connection?.disconnect()
        }
    }

    @Throws(IOException::class)
    internal fun readResponseUtf8(
        input: InputStream,
        contentLength: Long,
        deadlineNanos: Long = Long.MAX_VALUE,
        nanoTime: () -> Long = System::nanoTime,
        beforeRead: (Int) -> Unit = {},
    ): String? {
        if (contentLength > MAX_RALLY_BODY_BYTES) return null
        val out = ByteArrayOutputStream(minOf(MAX_RALLY_BODY_BYTES, 1024))
        val chunk = ByteArray(1024)
        var total = 0
        while (true) {
            val remaining = remainingTimeoutMs(deadlineNanos, nanoTime)
            if (remaining <= 0) return null
            beforeRead(remaining)
            val read = input.read(chunk, 0,
                (MAX_RALLY_BODY_BYTES + 1 - total).coerceAtMost(chunk.size))
            if (remainingTimeoutMs(deadlineNanos, nanoTime) <= 0) return null
            if (read < 0) break
            if (read == 0) return null // live stream gave no bounded progress: fail closed
            total += read
            if (total > MAX_RALLY_BODY_BYTES) return null // over cap without trusting Content-Length
            out.write(chunk, 0, read)
        }
        return runCatching {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(out.toByteArray())).toString()
        }.getOrNull()
    }

    /** DoH responses and TXT indirections are HTTPS only; no attacker-supplied port/userinfo. */
    private fun exactHttpsUrl(raw: String): URL? {
        val url = runCatching { URL(raw) }.getOrNull() ?: return null
        return url.takeIf {
            it.protocol.equals("https", ignoreCase = true) && it.host.isNotBlank() &&
                it.port == -1 && it.userInfo == null && it.ref == null
        }
    }

    /**
     * A zero or negative user timeout means "no additional time", not an unbounded network
     * call. Keep all deadline arithmetic in monotonic nanoseconds and saturate at signed 32-bit
     * because Java/Android socket timeouts cannot express beyond `Int.MAX_VALUE` milliseconds.
     */
    private fun deadlineAfter(timeoutMs: Int, nanoTime: () -> Long = System::nanoTime): Long =
        if (timeoutMs <= 0) nanoTime() else nanoTime() + timeoutMs * NANOS_PER_MILLISECOND

    internal fun remainingTimeoutMs(
        deadlineNanos: Long,
        nanoTime: () -> Long = System::nanoTime,
    ): Int {
        if (deadlineNanos == Long.MAX_VALUE) return Int.MAX_VALUE
        val remainingNanos = deadlineNanos - nanoTime()
        return if (remainingNanos <= 0) 0
        else ((remainingNanos + NANOS_PER_MILLISECOND - 1) / NANOS_PER_MILLISECOND)
            .coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    internal fun scheduleDeadlineDisconnect(
        deadlineNanos: Long,
        action: () -> Unit,
    ): ScheduledFuture<*> {
        // Also covers a deadline that expired after the pre-open check but before returning.
        val delay = remainingTimeoutMs(deadlineNanos).coerceAtLeast(0).toLong()
        return DEADLINE_EXECUTOR.schedule(Runnable(action), delay, TimeUnit.MILLISECONDS)
    }
}
