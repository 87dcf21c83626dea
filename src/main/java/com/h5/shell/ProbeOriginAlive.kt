/*
 * Reports whether an exact-load probe's host answers a community probe with strict site-key
 * checking.
 */
package com.h5.shell

import com.h5.shell.runtime.CommunitySignedStartupPolicy
import com.h5.shell.runtime.DomainProber

internal fun probeOriginAlive(
    probe: CommunitySignedStartupPolicy.ExactLoadProbe,
): Boolean = DomainProber.probeOrigin(probe.host, "community", strictSiteKey = true)
