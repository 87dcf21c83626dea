package com.h5.shell.protocol

/** Authority, trust bundle hash, environment, expected origin and signing keys used to check community manifests. */
data class CommunityShellTrustPolicy(
    val authorityId: String,
    val trustBundleSha256: String,
    val environment: String,
    val expectedCanonicalOrigin: String,
    internal val keys: Map<Int, CommunityShellTrustKey>,
)
