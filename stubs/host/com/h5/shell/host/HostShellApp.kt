// The host's part at process start under Robolectric, which installs no content providers: it
// runs what the manifest's androidx.startup InitializationProvider runs on a device (WorkManager's
// initializer), installs the AndroidKeyStore stand-in, then starts ShellApp as it is.
package com.h5.shell.host

import androidx.startup.AppInitializer
import androidx.work.WorkManagerInitializer
import com.h5.shell.ShellApp

class HostShellApp : ShellApp() {
    override fun onCreate() {
        AndroidKeyStoreStub.install()
        AppInitializer.getInstance(this).initializeComponent(WorkManagerInitializer::class.java)
        super.onCreate()
    }
}
