package com.h5.shell

import com.h5.shell.runtime.DomainProber

internal fun MainActivity.startTeacherAlive(): Boolean =
    DomainProber.probeOrigin(
        origin = teacherTelegramPolicy.canonicalOrigin.removePrefix("https://"),
        realm = "community",
        allowReport = true,
    )
