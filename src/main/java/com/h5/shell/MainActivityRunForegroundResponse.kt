package com.h5.shell

import com.h5.shell.protocol.AppDomainsResponse
import com.h5.shell.runtime.ShellHttp
import com.h5.shell.runtime.ShellRealm

/**
 * Strict community JSON only in the COMMUNITY_SIGNED realm. Every other realm passes false.
 */
internal fun MainActivity.runForegroundResponse(host: String): AppDomainsResponse? =
    ShellHttp.fetchDomains(host, strictCommunity = shellRealm == ShellRealm.COMMUNITY_SIGNED)
