/*
 * Reads the current manifest selection from ShellConfig, using the activity's application context.
 */
package com.h5.shell

import com.h5.shell.runtime.CurrentManifestSelection
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.probeAdmissionSelection(): CurrentManifestSelection {
    return ShellConfig.currentManifestSelection(applicationContext)
}
