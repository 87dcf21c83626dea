/*
 * Serializable server reply pairing a signed envelope with its declared manifest version.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppDomainsResponse(
    val envelope: SignedEnvelope,
    val manifestVersion: Int,
)
