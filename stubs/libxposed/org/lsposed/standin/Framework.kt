// Stand-in for the LSPosed framework, the host that loads libxposed modules: it keeps the hooks a
// module installs and runs their chains for calls made through call(), shares one remote
// preference store between the module and the app's XposedService, and collects the module log.
package org.lsposed.standin

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.service.XposedServiceHelper
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Framework {
    const val API_VERSION = 101
    const val NAME = "LSPosed stand-in"
    const val VERSION = "1.0"

    /** Where the remote preferences live; set by the host before the module or the app uses them. */
    @Volatile var context: Context? = null
    @Volatile var moduleApplicationInfo: ApplicationInfo = ApplicationInfo()
    val log = CopyOnWriteArrayList<String>()
    private val hooks = ConcurrentHashMap<Method, CopyOnWriteArrayList<XposedInterface.Hooker>>()

    fun log(line: String) {
        log += line
        println("[xposed] $line")
    }

    fun remotePreferences(group: String): SharedPreferences =
        requireNotNull(context) { "framework not started" }.getSharedPreferences("xposed_remote_$group", Context.MODE_PRIVATE)

    /** Binds the app's process to the framework, as the manager does once the module is enabled. */
    fun bindService() = XposedServiceHelper.bind(XposedServiceHelper.newService())

    fun unbindService() = XposedServiceHelper.bind(null)

    fun hook(method: Method, hooker: XposedInterface.Hooker): XposedInterface.HookHandle {
        val chain = hooks.getOrPut(method) { CopyOnWriteArrayList() }
        chain += hooker
        return XposedInterface.HookHandle { chain -= hooker }
    }

    fun isHooked(method: Method): Boolean = hooks[method].orEmpty().isNotEmpty()

    fun reset() {
        hooks.clear()
        log.clear()
        unbindService()
    }

    /** Calls [method] as the hooked process would: each hooker in turn, then the original. */
    fun call(method: Method, thisObject: Any?, vararg args: Any?): Any? =
        proceed(hooks[method].orEmpty().toList(), 0, method, thisObject, arrayOf(*args))

    private fun proceed(hookers: List<XposedInterface.Hooker>, index: Int, method: Method, self: Any?, args: Array<out Any?>): Any? {
        if (index == hookers.size) {
            method.isAccessible = true
            return try {
                method.invoke(self, *args)
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
        return hookers[index].intercept(object : XposedInterface.Chain {
            override val thisObject: Any? get() = self
            override fun getArg(index: Int): Any? = args[index]
            override fun proceed(): Any? = proceed(hookers, index + 1, method, self, args)
            override fun proceed(args: Array<out Any?>): Any? = proceed(hookers, index + 1, method, self, args)
        })
    }
}
