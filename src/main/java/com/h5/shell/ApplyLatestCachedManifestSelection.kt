/*
 * Returns the manifest selection that ShellConfig currently resolves for the application context.
 */
package com.h5.shell

import com.h5.shell.runtime.CurrentManifestSelection
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.applyLatestCachedManifestSelection(): CurrentManifestSelection =
    ShellConfig.currentManifestSelection(applicationContext)
