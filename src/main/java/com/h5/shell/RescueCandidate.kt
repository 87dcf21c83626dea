/*
 * Asks RallyRescue for a verified rescue manifest and accepts a candidate only if ManifestStore
 * could store it against the active manifest's version.
 */
package com.h5.shell

import com.h5.shell.protocol.DomainManifest
import com.h5.shell.protocol.SigningKeys
import com.h5.shell.runtime.ManifestStore
import com.h5.shell.runtime.RallyRescue

internal fun MainActivity.rescueCandidate(
    keys: SigningKeys,
    active: DomainManifest,
): RallyRescue.VerifiedRescue? {
    val store = ManifestStore(applicationContext)
    return RallyRescue.rescueVerified(keys, active) { candidate ->
        val response = candidate.response ?: return@rescueVerified false
        store.canStoreSignedCandidate(response, candidate.manifest, active.version)
    }
}
