/*
 * Delegates to ShellConfig for the current manifest selection, passing the application context.
 */
package com.h5.shell

import com.h5.shell.runtime.CurrentManifestSelection
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.selectHostAndLoadSelection(): CurrentManifestSelection =
    ShellConfig.currentManifestSelection(applicationContext)
