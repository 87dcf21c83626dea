/*
 * Stores an accepted manifest only if it is newer, picking the signed store path for the
 * community-signed realm. If the store succeeds, the manifest is applied. Otherwise a newer cached
 * manifest is applied instead.
 */
package com.h5.shell

import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.protocol.DomainManifest
import com.h5.shell.runtime.ManifestStore
import com.h5.shell.runtime.ShellRealm

internal fun MainActivity.storeAndApplyManifest(
    response: AppDomainsResponse,
    accepted: DomainManifest,
    channelBaseline: DomainManifest,
) {
    if (shellRealm == ShellRealm.COMMUNITY_SIGNED) {
        // The signed path also gets the whole response and the baseline version, not just the
        // manifest.
        val stored = ManifestStore(applicationContext).putSignedIfNewer(
            response, accepted, channelBaseline.version,
        )
        if (stored) applyManifestAndReselectIfNeeded(accepted) else applyNewerCachedManifest()
    } else {
        val stored = ManifestStore(applicationContext).putIfNewer(accepted)
        if (stored) applyManifestAndReselectIfNeeded(accepted) else applyNewerCachedManifest()
    }
}
