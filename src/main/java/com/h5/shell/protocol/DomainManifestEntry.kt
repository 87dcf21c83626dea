package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/**
 * One host of the manifest: role primary, failover or rally; kind origin, redirect or rally.
 */
@Serializable
data class DomainManifestEntry(
    val host: String,
    val role: String,
    val kind: String,
    val order: Int,
)
