/*
 * Returns ShellConfig's current manifest, looked up with the application context.
 */
package com.h5.shell

import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.selectHostAndLoadManifest() = ShellConfig.currentManifest(applicationContext)
