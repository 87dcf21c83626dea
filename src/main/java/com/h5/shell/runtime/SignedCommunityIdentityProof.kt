/*
 * Holds a manifest version number paired with a host string as an immutable value.
 */
package com.h5.shell.runtime

internal data class SignedCommunityIdentityProof(
    val manifestVersion: Int,
    val host: String,
)
