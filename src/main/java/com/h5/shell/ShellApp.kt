/*
 * On application start, schedules periodic domain refresh only when the realm allows remote
 * manifest refresh.
 */
package com.h5.shell

import android.app.Application

import com.h5.shell.runtime.DomainRefreshWorker
import com.h5.shell.runtime.ShellRealm
import com.h5.shell.runtime.ShellRealmPolicy

open class ShellApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // The realm name is fixed, so this check gives the same answer on every start.
        val realm = ShellRealm.requireKnown("community_signed")
        if (ShellRealmPolicy.supportsRemoteManifestRefresh(realm)) {
            DomainRefreshWorker.enqueuePeriodic(this)
        }
    }
}
