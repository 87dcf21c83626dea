package com.h5.shell.runtime

import kotlinx.serialization.Serializable

/**
 * A vault record: the flow, when and from which page origin it was persisted, and the callback
 * grant once an App Link delivered one.
 */
@Serializable
data class PersistedCommunityAppAuthFlow(
    val schemaVersion: Int = CommunityAppAuthProtocol.SCHEMA_VERSION,
    val flow: CommunityAppAuthFlow,
    val persistedAtEpochMs: Long,
    val sourceOrigin: String? = null,
    val callbackGrantCode: String? = null,
    val callbackCapturedAtEpochMs: Long? = null,
)
