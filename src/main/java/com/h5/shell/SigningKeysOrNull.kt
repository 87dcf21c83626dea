/*
 * Loads the configured signing keys, returning null instead of propagating any thrown failure.
 */
package com.h5.shell

import com.h5.shell.protocol.SigningKeys
import com.h5.shell.runtime.ShellConfig

internal fun MainActivity.signingKeysOrNull(): SigningKeys? =
    runCatching { ShellConfig.signingKeys(applicationContext) }.getOrNull()
