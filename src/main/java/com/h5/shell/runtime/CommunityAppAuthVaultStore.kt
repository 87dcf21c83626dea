package com.h5.shell.runtime

/** Key-value store for encrypted vault entries. */
interface CommunityAppAuthVaultStore {
    fun keys(): Set<String>

    /**
     * Null means nothing is stored under the key.
     */
    fun get(key: String): String?

    fun put(key: String, value: String): Boolean

    fun remove(key: String): Boolean
}
