/*
 * Resolves the current manifest selection through ShellConfig, bound to the application context,
 * not the activity.
 */
package com.h5.shell

import com.h5.shell.runtime.CurrentManifestSelection
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.loadSignedCommunityMainFrameSelection(): CurrentManifestSelection =
    ShellConfig.currentManifestSelection(applicationContext)
