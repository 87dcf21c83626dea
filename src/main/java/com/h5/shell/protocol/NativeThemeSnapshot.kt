package com.h5.shell.protocol

import kotlinx.serialization.Serializable

/**
 * Descriptive color roles for the current shell theme.
 */
@Serializable
data class NativeThemeSnapshot(
    val schemaVersion: Int = 1,
    val revision: Int,
    val colorScheme: String,
    val statusBarColor: String,
    val navigationBarColor: String,
    val surfaceColor: String,
    val inkColor: String,
    val accentColor: String,
)
