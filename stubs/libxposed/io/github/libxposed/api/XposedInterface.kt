// Stand-in for the libxposed API (not served by any registry here), written for this project from
// its callers. The framework behind it is org.lsposed.standin.Framework.
package io.github.libxposed.api

import android.content.SharedPreferences
import java.lang.reflect.Method

interface XposedInterface {
    val apiVersion: Int
    val frameworkName: String
    val frameworkVersion: String

    fun hook(origin: Method): HookBuilder
    fun getRemotePreferences(group: String): SharedPreferences
    fun log(priority: Int, tag: String, msg: String)
    fun log(priority: Int, tag: String, msg: String, tr: Throwable)

    /** One call of a hooked method, as seen by a hooker. */
    interface Chain {
        val thisObject: Any?
        fun getArg(index: Int): Any?
        fun proceed(): Any?
        fun proceed(args: Array<out Any?>): Any?
    }

    fun interface Hooker {
        fun intercept(chain: Chain): Any?
    }

    fun interface HookHandle {
        fun unhook()
    }

    fun interface HookBuilder {
        fun intercept(hooker: Hooker): HookHandle
    }
}
