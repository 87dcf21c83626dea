/*
 * Lists what happens to a renderer after a bridge install attempt.
 */
package com.h5.shell.runtime

internal enum class CommunityBridgeReplacementAction {
    USE_NEW_RULES,
    DISABLE_ON_FRESH_RENDERER,
    REBUILD_EXISTING_RENDERER,
}
