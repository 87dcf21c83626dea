/*
 * Validates H5Shell site keys: names already in use may contain hyphens, new ones cannot.
 */
package com.h5.shell.protocol

/**
 * Validation rules for H5Shell site keys.
 */
object SiteKeyPolicy {
    private val HistoricalRead = Regex("[a-z][a-z0-9-]{1,31}")
    /**
     * Both patterns allow 2 to 32 characters beginning with a lowercase letter.
     */
    private val Provisionable = Regex("[a-z][a-z0-9]{1,31}")

    fun isHistoricalRead(value: String): Boolean = HistoricalRead.matches(value)
    fun isProvisionable(value: String): Boolean = Provisionable.matches(value)

    fun isCompatibleFactoryIdentity(appKey: String, manifestSiteKey: String): Boolean =
        isHistoricalRead(appKey) && appKey == manifestSiteKey
}
