// Stand-in for the libxposed API (io.github.libxposed:api is not served here): only the members
// this project calls, backed by the stand-in framework in io.github.libxposed.host.
package io.github.libxposed.api

import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import java.lang.reflect.Method

interface XposedInterface {
    val apiVersion: Int
    val frameworkName: String
    val frameworkVersion: String
    val moduleApplicationInfo: ApplicationInfo

    fun getRemotePreferences(group: String): SharedPreferences
    fun log(priority: Int, tag: String, msg: String)
    fun log(priority: Int, tag: String, msg: String, tr: Throwable)
    fun hook(origin: Method): HookBuilder

    interface HookBuilder {
        fun intercept(hooker: Hooker): HookHandle
    }

    /** Returned for an installed hook. */
    interface HookHandle

    interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    interface Chain {
        val thisObject: Any?
        fun getArg(index: Int): Any?
        fun proceed(): Any?
        fun proceed(args: Array<out Any?>): Any?
    }
}
