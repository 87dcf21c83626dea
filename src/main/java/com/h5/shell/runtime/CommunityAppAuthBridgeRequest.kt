/*
 * Models bridge requests that share a request id: Persist carries a flow, while Restore and Delete
 * carry a mode and intent id.
 */
package com.h5.shell.runtime

/**
 * Sealed, so a when expression can match all three cases exhaustively without an else branch.
 */
internal sealed interface CommunityAppAuthBridgeRequest {
    val requestId: String

    data class Persist(
        override val requestId: String,
        val flow: CommunityAppAuthFlow,
    ) : CommunityAppAuthBridgeRequest

    data class Restore(
        override val requestId: String,
        val mode: CommunityAppAuthMode,
        val intentId: String,
    ) : CommunityAppAuthBridgeRequest

    data class Delete(
        override val requestId: String,
        val mode: CommunityAppAuthMode,
        val intentId: String,
    ) : CommunityAppAuthBridgeRequest
}
