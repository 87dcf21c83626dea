/*
 * Pairs a DomainManifest with a durableSignedFloor, authorityId, trustBundleSha256 and
 * canonicalRecovery flag, which default to 0, null, null and false.
 */
package com.h5.shell.runtime

import com.h5.shell.protocol.DomainManifest

internal data class CurrentManifestSelection(
    val manifest: DomainManifest,
    val durableSignedFloor: Int = 0,
    val authorityId: String? = null,
    val trustBundleSha256: String? = null,
    val canonicalRecovery: Boolean = false,
)
