package com.h5.shell.protocol

import kotlinx.serialization.Serializable

// kotlinx omits default values on encoding, so omitted fields decode as their
// defaults ("" or 0).
@Serializable
data class RallyEndpoint(
    val kind: String = "",
    val locator: String = "",
    val order: Int = 0,
)
