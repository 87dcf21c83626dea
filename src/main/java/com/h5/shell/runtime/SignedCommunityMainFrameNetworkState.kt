/*
 * Holds one renderer generation's navigation state: the committed host plus optional pending and
 * in-flight native targets, each with its own expiry deadline.
 */
package com.h5.shell.runtime

internal data class SignedCommunityMainFrameNetworkState(
    val rendererGeneration: Long,
    val committedHost: String? = null,
    val pendingNativeTarget: SignedCommunityNetworkTarget? = null,
    val pendingExpiresAtElapsedRealtimeMs: Long? = null,
    val inFlightNativeTarget: SignedCommunityNetworkTarget? = null,
    val inFlightExpiresAtElapsedRealtimeMs: Long? = null,
)
