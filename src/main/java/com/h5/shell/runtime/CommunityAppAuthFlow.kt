/*
 * Carries one app authorization flow's values as a serializable record with no logic of its own.
 */
package com.h5.shell.runtime

import kotlinx.serialization.Serializable

/**
 * Only the last two fields have defaults, so decoded input may omit them and they stay null.
 */
@Serializable
data class CommunityAppAuthFlow(
    val schemaVersion: Int,
    val mode: String,
    val intentId: String,
    val partnerId: String,
    val state: String,
    val nonce: String,
    val pkceVerifier: String,
    val intentReceipt: String,
    val expiresAt: String,
    val exchangeRequestId: String,
    val membershipId: String? = null,
    val identityVersion: Int? = null,
)
