/*
 * Pairs each auth mode with its wire string and callback path, and both lookups return null for a
 * null or unknown value.
 */
package com.h5.shell.runtime

internal enum class CommunityAppAuthMode(
    val wireValue: String,
    val callbackPath: String,
) {
    LOGIN("login", "/auth/partner/callback"),
    LINK("link", "/account/partner/callback");

    companion object {
        fun fromWire(value: String?): CommunityAppAuthMode? =
            entries.firstOrNull { it.wireValue == value }

        fun fromCallbackPath(value: String?): CommunityAppAuthMode? =
            entries.firstOrNull { it.callbackPath == value }
    }
}
