/*
 * Holds a parsed bridge request, or null with an optional request id hint.
 */
package com.h5.shell.runtime

internal data class CommunityAppAuthBridgeParse(
    val request: CommunityAppAuthBridgeRequest?,
    val requestIdHint: String?,
)
