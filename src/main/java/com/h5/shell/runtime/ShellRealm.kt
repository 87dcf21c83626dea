/*
 * Names the three shell realms by their wire strings and maps a wire string back to its realm,
 * throwing IllegalStateException for unknown names.
 */
package com.h5.shell.runtime

enum class ShellRealm(val wireName: String) {
    SITE_DYNAMIC("site_dynamic"),
    COMMUNITY_STATIC("community_static"),
    COMMUNITY_SIGNED("community_signed");

    companion object {
        fun requireKnown(value: String): ShellRealm =
            entries.firstOrNull { it.wireName == value }
                ?: error("Unknown APK shell realm")
    }
}
