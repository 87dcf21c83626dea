package com.h5.shell

import com.h5.shell.runtime.DomainProber

internal fun MainActivity.startTeacherAlive(): Boolean =
    DomainProber.probeOrigin(
        host = teacherTelegramPolicy.canonicalOrigin.removePrefix("https://"),
        expectedSiteKey = "community",
        strictSiteKey = true,
    )
