// Stand-in for the wallet app com.miui.tsmclient (a host program): its Application, whose attach
// the module hooks for a Context, and its ApplicationInfo with a data dir holding files/.
package com.miui.tsmclient

import android.app.Application
import android.content.pm.ApplicationInfo
import java.io.File

class WalletApplication : Application() {
    companion object {
        fun applicationInfo(dataDir: File) = ApplicationInfo().apply {
            packageName = "com.miui.tsmclient"
            this.dataDir = dataDir.path
            File(dataDir, "files").mkdirs()
        }
    }
}
