/*
 * Calls DomainProber, ShellHttp and RallyRescue directly against CommunitySite, without an
 * activity. The shared manifest lists a dead primary before two live origins and has one
 * https_object rally endpoint, so first-alive searches must pass over a failing host. A
 * site.answer override changes one host's reply for every later call in the same test.
 */
package com.h5.shell

import com.h5.shell.host.CommunitySite
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry
import com.h5.shell.protocol.RallyEndpoint
import com.h5.shell.protocol.SigningKeys
import com.h5.shell.runtime.DomainProber
import com.h5.shell.runtime.RallyRescue
import com.h5.shell.runtime.ShellHttp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** DomainProber, ShellHttp and RallyRescue against the stand-in site. */
class NetworkTest {
    private val site = CommunitySite.start()
    /**
     * Version 1 with dead.example at order 0, mirror.example at 1 and app-links.example at 2.
     */
    private val manifest = DomainManifest(
        "community", 1, 0,
        listOf(
            DomainManifestEntry("dead.example", "primary", "origin", 0),
            DomainManifestEntry("mirror.example", "failover", "origin", 1),
            DomainManifestEntry("app-links.example", "failover", "origin", 2),
        ),
        rally = listOf(RallyEndpoint("https_object", "https://rally.example/rally/domains.json", 0)),
    )

    @After
    fun stop() = site.close()

    @Test
    fun proberTellsLiveHostsFromDeadOnes() {
        // With strictSiteKey set, the ping must name the expected site key: community passes and
        // other fails.
        assertTrue(DomainProber.probeOrigin("app-links.example", "community", strictSiteKey = true))
        assertFalse(DomainProber.probeOrigin("app-links.example", "other", strictSiteKey = true))
        assertFalse(DomainProber.probeOrigin("dead.example", "community"))
        // A 404 on the ping path fails the strict probe, yet the lenient probe still counts the
        // host alive.
        site.answer("mirror.example", 404, "/app/v1/ping")
        assertFalse(DomainProber.probeOrigin("mirror.example", "community", strictSiteKey = true))
        assertTrue(DomainProber.probeOrigin("mirror.example", "community"))
        // After that 404, mirror.example fails strict probing and dead.example fails both probes,
        // so the first alive host is app-links.example at order 2.
        assertEquals("app-links.example", DomainProber.firstAlive(manifest, strictSiteKey = true)?.host)
        // The raced variant staggers its starts by 10 ms and still returns the same host.
        assertEquals("app-links.example", runBlocking { DomainProber.firstAliveRaced(manifest, strictSiteKey = true, staggerMs = 10) }?.host)
        // Skipping the only strictly alive host leaves none.
        assertNull(runBlocking { DomainProber.firstAliveRaced(manifest, skipHost = "app-links.example", strictSiteKey = true) })
        // The redirect probe reads rally's 302 Location. It accepts when the target host is in the
        // allowed set and refuses otherwise.
        site.answer("rally.example", 302, "/", location = "https://app-links.example/")
        assertTrue(DomainProber.probeRedirect("rally.example", setOf("app-links.example")))
        assertFalse(DomainProber.probeRedirect("rally.example", setOf("mirror.example")))
    }

    @Test
    fun shellHttpFetchesOnlyStrictJsonDomains() {
        val response = ShellHttp.fetchDomains("app-links.example", strictCommunity = true)!!
        // The domains response reports manifest version 2, and its envelope verifies under the
        // community keys.
        assertEquals(2, response.manifestVersion)
        assertTrue(Fixtures.communityKeys().verify(response.envelope))
        // fetchDomains returns null for a mixed-case host name, a text/html reply, a redirect to
        // another host, and a dead host.
        assertNull(ShellHttp.fetchDomains("App-Links.example"))
        site.answer("mirror.example", 200, "/app/v1/domains", contentType = "text/html")
        assertNull(ShellHttp.fetchDomains("mirror.example"))
        site.answer("mirror.example", 302, "/app/v1/domains", location = "https://app-links.example/app/v1/domains")
        assertNull(ShellHttp.fetchDomains("mirror.example"))
        assertNull(ShellHttp.fetchDomains("dead.example"))
    }

    @Test
    fun rallyRescueFetchesTheHttpsObject() {
        // Takes the first publicKeyB64 value in the trust asset and uses it as a legacy table with
        // that key as version 1.
        val sitePublicKey = Regex("\"publicKeyB64\": \"([^\"]+)\"").find(Fixtures.trustJson)!!.groupValues[1]
        val legacy = SigningKeys.fromJson("""{"1":"$sitePublicKey"}""")
        // The rally object yields a version 2 manifest plus the response it came from, after one
        // rally fetch.
        val rescued = RallyRescue.rescueVerified(legacy, manifest, timeoutMs = 5_000)!!
        assertEquals(2, rescued.manifest.version)
        assertEquals(2, rescued.response?.manifestVersion)
        assertEquals(1, site.domainFetches("rally.example"))
        // A trailing predicate that returns false makes the rescue return null.
        assertNull(RallyRescue.rescueVerified(legacy, manifest, timeoutMs = 5_000) { false })
        // Under the community key set the same rescue returns null.
        assertNull(RallyRescue.rescueVerified(Fixtures.communityKeys(), manifest, timeoutMs = 5_000))
        site.answer("rally.example", 503)
        assertNull(RallyRescue.rescueVerified(legacy, manifest, timeoutMs = 5_000))
        // A DNS-over-HTTPS JSON answer with one TXT record (type 16) whose data is a quoted URL.
        // parseDohTxtUrl returns that URL without the quotes.
        val txt = """{"Answer":[{"name":"rally.example.","type":16,"data":"\"https://rally.example/rally/domains.json\""}]}"""
        assertEquals("https://rally.example/rally/domains.json", RallyRescue.parseDohTxtUrl(txt))
    }
}
