/*
 * Returns the current manifest selection that ShellConfig holds, read via the application context.
 */
package com.h5.shell

import com.h5.shell.runtime.CurrentManifestSelection
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.startTeacherAdmittedVersionSelection(): CurrentManifestSelection =
    ShellConfig.currentManifestSelection(applicationContext)
