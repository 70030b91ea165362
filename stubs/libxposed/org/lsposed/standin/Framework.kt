// Stand-in for the LSPosed framework, the host that loads libxposed modules: it keeps the hooks a
// module installs and runs their chains for calls made through call(), shares one remote
// preference store between the module and the app's XposedService, collects the module log, and
// loads a module from its META-INF/xposed files into a package it scopes.
package org.lsposed.standin

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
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

    /** Creates each class java_init.list names (module.prop's minApiVersion permitting) and calls onModuleLoaded. */
    fun loadModules(loader: ClassLoader, processName: String): List<XposedModule> {
        val minApi = xposedFile(loader, "module.prop").firstOrNull { it.startsWith("minApiVersion=") }
            ?.substringAfter('=')?.toInt() ?: 0
        check(minApi <= API_VERSION) { "module needs API $minApi" }
        return xposedFile(loader, "java_init.list").map { name ->
            (loader.loadClass(name).getDeclaredConstructor().newInstance() as XposedModule).also {
                it.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {
                    override val processName = processName
                })
            }
        }
    }

    /** A package in the module's scope.list starts: onPackageLoaded, then onPackageReady, on every module. */
    fun loadPackage(modules: List<XposedModule>, appInfo: ApplicationInfo, classLoader: ClassLoader) {
        val loader = modules.firstOrNull()?.javaClass?.classLoader ?: return
        if (appInfo.packageName !in xposedFile(loader, "scope.list")) return
        val param = object : XposedModuleInterface.PackageReadyParam {
            override val packageName: String = appInfo.packageName
            override val applicationInfo = appInfo
            override val defaultClassLoader = classLoader
            override val classLoader = classLoader
            override val isFirstPackage = true
        }
        modules.forEach { it.onPackageLoaded(param) }
        modules.forEach { it.onPackageReady(param) }
    }

    private fun xposedFile(loader: ClassLoader, name: String): List<String> =
        loader.getResourceAsStream("META-INF/xposed/$name")?.bufferedReader()?.readLines()
            ?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
}
