/*
 * Serializable ping reply whose fields all have defaults, so either may be absent when decoding.
 */
package com.h5.shell.protocol

import kotlinx.serialization.Serializable

@Serializable
data class AppPingResponse(
    val ok: Boolean = false,
    val siteKey: String = "",
)
