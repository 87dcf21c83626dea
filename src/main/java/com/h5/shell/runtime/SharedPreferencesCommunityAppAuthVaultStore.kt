/*
 * Adapts SharedPreferences to CommunityAppAuthVaultStore. Each key holds one sealed record string,
 * and put and remove return the Boolean result of a synchronous commit.
 */
package com.h5.shell.runtime

import android.content.SharedPreferences

/** Keeps the vault's sealed records as strings in SharedPreferences, each write committed. */
internal class SharedPreferencesCommunityAppAuthVaultStore(
    private val prefs: SharedPreferences,
) : CommunityAppAuthVaultStore {
    /**
     * Copies every key in the preferences file, including keys this store never wrote, so later
     * edits don't change the returned set.
     */
    override fun keys(): Set<String> = prefs.all.keys.toSet()

    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String): Boolean = prefs.edit().putString(key, value).commit()

    override fun remove(key: String): Boolean = prefs.edit().remove(key).commit()
}
