package com.h5.shell.runtime

/**
 * A native theme with every colour resolved to an opaque ARGB int and the icon mode each system
 * bar needs for contrast.
 */
data class ResolvedNativeTheme internal constructor(
    val schemaVersion: Int,
    val revision: Int,
    val colorScheme: NativeColorScheme,
    val statusBarColor: Int,
    val navigationBarColor: Int,
    val surfaceColor: Int,
    val inkColor: Int,
    val inkMutedColor: Int,
    val accentColor: Int,
    internal val statusBarIconMode: SystemBarIconMode,
    internal val navigationBarIconMode: SystemBarIconMode,
)
