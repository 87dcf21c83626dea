/*
 * Asks ShellConfig for the current manifest selection using the activity's application context.
 */
package com.h5.shell

import com.h5.shell.runtime.CurrentManifestSelection
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.startTeacherTelegramSelection(): CurrentManifestSelection =
    ShellConfig.currentManifestSelection(applicationContext)
