/*
 * Hands back clearActiveCommunityGrantDelivery as a function taking an auth mode and two strings.
 */
package com.h5.shell

import com.h5.shell.runtime.CommunityAppAuthMode

internal fun MainActivity.installCommunityBridgeOriginsResult():
    (CommunityAppAuthMode, String, String) -> Unit =
    ::clearActiveCommunityGrantDelivery
