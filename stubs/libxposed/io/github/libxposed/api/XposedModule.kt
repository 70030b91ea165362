// Stand-in for the libxposed API (not served by any registry here), written for this project from
// its callers. Every call goes to the LSPosed stand-in, org.lsposed.standin.Framework.
package io.github.libxposed.api

import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import org.lsposed.standin.Framework
import java.lang.reflect.Method

abstract class XposedModule : XposedInterface, XposedModuleInterface {
    override val apiVersion: Int get() = Framework.API_VERSION
    override val frameworkName: String get() = Framework.NAME
    override val frameworkVersion: String get() = Framework.VERSION
    val moduleApplicationInfo: ApplicationInfo get() = Framework.moduleApplicationInfo

    override fun hook(origin: Method): XposedInterface.HookBuilder =
        XposedInterface.HookBuilder { hooker -> Framework.hook(origin, hooker) }

    override fun getRemotePreferences(group: String): SharedPreferences = Framework.remotePreferences(group)

    override fun log(priority: Int, tag: String, msg: String) = Framework.log("$tag: $msg")

    override fun log(priority: Int, tag: String, msg: String, tr: Throwable) = Framework.log("$tag: $msg: $tr")
}
