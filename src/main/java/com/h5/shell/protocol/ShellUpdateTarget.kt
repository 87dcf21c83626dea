package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/** The newest shell build: its version code, download URL and SHA-256. */
@Serializable
data class ShellUpdateTarget(
    val versionCode: Int,
    val apkUrl: String,
    val apkSha256: String,
)
