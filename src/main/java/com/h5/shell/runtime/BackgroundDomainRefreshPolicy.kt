/*
 * Chooses a background refresh source: calls fetchFrom on the host of the first alive entry in the
 * tracked-origin form of the current manifest, or calls rescue when there is none.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.DomainManifestEntry

object BackgroundDomainRefreshPolicy {

    suspend fun <T> dispatch(
        current: DomainManifest,
        firstAlive: (DomainManifest) -> DomainManifestEntry? = {
            DomainProber.firstAlive(it)
        },
        fetchFrom: suspend (host: String) -> T,
        rescue: suspend () -> T,
    ): T {
        val candidate = firstAlive(ForegroundManifestRefreshPolicy.trackedOriginManifest(current))
        val host = candidate?.host
        return if (host == null) rescue() else fetchFrom(host)
    }
}
