/*
 * Host and raw path-plus-query of an HTTPS target, compared by value equality.
 */
package com.h5.shell.runtime

internal data class SignedCommunityNetworkTarget(
    val host: String,
    val pathAndQuery: String,
)
