/*
 * Exposes clearActiveCommunityGrantDelivery as a three-argument function reference for callers to
 * invoke.
 */
package com.h5.shell

import com.h5.shell.runtime.CommunityAppAuthMode

internal fun MainActivity.configureWebViewInstalledClearGrant():
    (CommunityAppAuthMode, String, String) -> Unit =
    ::clearActiveCommunityGrantDelivery
