/*
 * Fetches ShellConfig's current manifest selection through the application context on each call.
 */
package com.h5.shell

import com.h5.shell.runtime.CurrentManifestSelection
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.resumeStandaloneDurableSelection(): CurrentManifestSelection {
    return ShellConfig.currentManifestSelection(applicationContext)
}
