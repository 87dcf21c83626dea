/*
 * Serializable record of a site's domain manifest, with four required fields and six optional
 * sections.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/**
 * Decoding fails without siteKey, version, issuedAt or entries; each nullable field defaults to
 * null when missing from the input.
 */
@Serializable
data class DomainManifest(
    val siteKey: String,
    val version: Int,
    val issuedAt: Long,
    val entries: List<DomainManifestEntry>,
    val rally: List<RallyEndpoint>? = null,
    val shell: ShellControl? = null,
    val nativeTheme: NativeThemeSnapshot? = null,
    val communityHosts: List<String>? = null,
    val expiresAt: Long? = null,
    val communityAuthority: CommunityShellAuthoritySnapshot? = null,
)
