package com.h5.shell.runtime

/**
 * Distinguishes a failed bridge installation from missing WebView API support.
 */
internal enum class CommunityBridgeInstallResult {
    INSTALLED,
    UNSUPPORTED,
    FAILED,
}
