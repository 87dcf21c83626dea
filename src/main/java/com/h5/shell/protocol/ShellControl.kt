package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/**
 * The manifest's shell section, read by VersionGate; every part may be absent.
 */
@Serializable
data class ShellControl(
    val killSwitch: List<ShellKillRange>? = null,
    val minVersion: Int? = null,
    val latest: ShellUpdateTarget? = null,
)
