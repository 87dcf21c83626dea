/*
 * Maps a bridge install result to a replacement action. Only a confirmed install keeps the new
 * rules. Otherwise the action depends on whether an existing renderer is being replaced or a fresh
 * one is being created.
 */
package com.h5.shell.runtime

internal object CommunityBridgeReplacementPolicy {
    fun action(
        result: CommunityBridgeInstallResult,
        replacingExistingRenderer: Boolean,
    ): CommunityBridgeReplacementAction = when (result) {
        CommunityBridgeInstallResult.INSTALLED -> CommunityBridgeReplacementAction.USE_NEW_RULES
        // Without a confirmed install, an existing renderer is rebuilt rather than reused.
        CommunityBridgeInstallResult.UNSUPPORTED,
        CommunityBridgeInstallResult.FAILED,
        -> if (replacingExistingRenderer) {
            CommunityBridgeReplacementAction.REBUILD_EXISTING_RENDERER
        } else {
            CommunityBridgeReplacementAction.DISABLE_ON_FRESH_RENDERER
        }
    }
}
