/*
 * Reads the current manifest selection from ShellConfig, using the application context rather than
 * the activity.
 */
package com.h5.shell

import com.h5.shell.runtime.CurrentManifestSelection
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.imageChooserDurableSelection(): CurrentManifestSelection =
    ShellConfig.currentManifestSelection(applicationContext)
