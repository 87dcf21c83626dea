/*
 * Holds one process-wide coroutine Mutex shared within this module.
 */
package com.h5.shell.runtime

import kotlinx.coroutines.sync.Mutex

object ManifestRefreshCoordinator {
    internal val mutex = Mutex()
}
