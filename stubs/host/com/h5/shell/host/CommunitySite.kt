// Stand-in for the community site (a server that can't be had here): HTTPS on loopback port 443,
// its names pointed at this machine by stubs/site/hosts (jdk.net.hosts.file), its certificate made
// by stubs/site/make-certificate.sh with keytool.
package com.h5.shell.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Answers every host of the hosts file by its Host header: `/app/v1/ping`, `/healthz`,
 * `/app/v1/domains` (an AppDomainsResponse whose envelope it signs with Ed25519 at request time
 * from [manifestFile], issuedAt and expiresAt from the clock), the same response at
 * `/rally/domains.json`, and a small page anywhere else. A host, or one path of it, can be told to
 * answer another status (a redirect, another content type).
 */
class CommunitySite private constructor(
    private val server: HttpsServer,
    var manifestFile: File,
) : AutoCloseable {
    private class Override(val status: Int, val contentType: String, val location: String?)

    private val overrides = ConcurrentHashMap<String, Override>()
    private val domainFetches = ConcurrentHashMap<String, AtomicInteger>()

    /** The Ed25519 key version the envelope is signed under. */
    @Volatile var keyVersion = 1

    /** When set, the envelope's signature is spoiled after signing. */
    @Volatile var tamperSignature = false

    /** [host] (or only [path] of it) answers [status] from now on; null lets it serve again. */
    fun answer(host: String, status: Int?, path: String? = null, contentType: String = "text/plain", location: String? = null) {
        val key = if (path == null) host else "$host$path"
        if (status == null) overrides.remove(key) else overrides[key] = Override(status, contentType, location)
    }

    fun domainFetches(host: String): Int = domainFetches[host]?.get() ?: 0

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val path = exchange.requestURI.path
            val override = overrides["$host$path"] ?: overrides[host]
            if (override != null) {
                override.location?.let { exchange.responseHeaders.set("Location", it) }
                return respond(exchange, override.status, override.contentType, "status ${override.status}")
            }
            when (path) {
                "/app/v1/ping" -> respond(exchange, 200, "application/json", """{"ok":true,"siteKey":"community"}""")
                "/healthz" -> respond(exchange, 200, "text/plain", "ok")
                "/app/v1/domains", "/rally/domains.json" -> {
                    domainFetches.getOrPut(host) { AtomicInteger() }.incrementAndGet()
                    respond(exchange, 200, "application/json", domainsResponse())
                }
                else -> respond(exchange, 200, "text/html", "<!doctype html><title>Community</title><p>$host$path</p>")
            }
        }
    }

    private fun domainsResponse(): String {
        val now = System.currentTimeMillis()
        val given = Json.parseToJsonElement(manifestFile.readText()).jsonObject
        val manifest = JsonObject(
            given + mapOf("issuedAt" to JsonPrimitive(now - 60_000), "expiresAt" to JsonPrimitive(now + 6 * 3_600_000)),
        )
        val payload = manifest.toString().toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("Ed25519").run {
            initSign(KeyFactory.getInstance("Ed25519").generatePrivate(PKCS8EncodedKeySpec(privateKey(keyVersion))))
            update(payload)
            sign()
        }
        if (tamperSignature) signature[0] = (signature[0].toInt() xor 1).toByte()
        return buildJsonObject {
            put("envelope", buildJsonObject {
                put("keyVersion", keyVersion)
                put("payloadB64", Base64.getEncoder().encodeToString(payload))
                put("signatureB64", Base64.getEncoder().encodeToString(signature))
            })
            put("manifestVersion", manifest.getValue("version").jsonPrimitive.int)
        }.toString()
    }

    private fun privateKey(version: Int): ByteArray {
        val keys = Json.parseToJsonElement(File(root, "signing-keys.json").readText()).jsonObject
        return Base64.getDecoder().decode(keys.getValue(version.toString()).jsonPrimitive.content)
    }

    private fun respond(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** stubs/site: hosts file, signing keys, the manifest served. */
        val root = File(System.getProperty("site.root", "stubs/site"))

        /** Where make-certificate.sh left the server's key store. */
        private val certificates = File(System.getProperty("site.dir", "target/site"))

        fun start(manifestFile: File = File(root, "manifest.json")): CommunitySite {
            val keyStore = KeyStore.getInstance("PKCS12").apply {
                File(certificates, "server.p12").inputStream().use { load(it, PASSWORD) }
            }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, PASSWORD) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.executor = Executors.newFixedThreadPool(4) { Thread(it, "community-site").apply { isDaemon = true } }
            val site = CommunitySite(server, manifestFile)
            server.createContext("/") { site.handle(it) }
            server.start()
            return site
        }

        private val PASSWORD = "changeit".toCharArray()
    }
}
