/*
 * Tries to persist a verified rescue manifest against the active version and returns the manifest
 * that should be used afterwards.
 */
package com.h5.shell

import com.h5.shell.protocol.DomainManifest
import com.h5.shell.runtime.ManifestStore
import com.h5.shell.runtime.RallyRescue
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.winnerManifest(
    candidate: RallyRescue.VerifiedRescue,
    active: DomainManifest,
): DomainManifest? {
    val store = ManifestStore(applicationContext)
    // Without a response nothing can be persisted, so null is returned.
    val response = candidate.response ?: return null
    return if (store.putSignedIfNewer(response, candidate.manifest, active.version)) {
        candidate.manifest
    } else {
        // When the store declines the candidate, the currently configured manifest is returned
        // instead.
        ShellConfig.currentManifest(applicationContext)
    }
}
