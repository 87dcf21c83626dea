package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/** An inclusive range of version codes that may no longer run. */
@Serializable
data class ShellKillRange(
    val minVersion: Int,
    val maxVersion: Int,
    val reason: String? = null,
)
