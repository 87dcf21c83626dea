package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/**
 * 信任包：某授权方、站点与环境下的公钥列表。
 */
@Serializable
data class CommunityShellTrustBundle(
    val schemaVersion: Int,
    val authorityId: String,
    val siteKey: String,
    val environment: String,
    val keys: List<CommunityShellTrustKey>,
)
