// Stand-in for the LSPosed framework behind the libxposed stand-in: keeps hooks and runs their
// chains for calls made through invoke(), loads modules from META-INF/xposed, shares remote
// preferences between modules and the bound XposedService, and collects the modules' log.
package io.github.libxposed.host

import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.util.Log
import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object Framework : XposedInterface {
    override val apiVersion = 101
    override val frameworkName = "LSPosed"
    override val frameworkVersion = "stand-in"
    override var moduleApplicationInfo = ApplicationInfo()

    /** Every line the modules logged, as printed to stdout. */
    val logs: MutableList<String> = CopyOnWriteArrayList()

    private val hooks = ConcurrentHashMap<Method, MutableList<XposedInterface.Hooker>>()
    private val remotePrefs = ConcurrentHashMap<String, RemotePrefs>()
    private val serviceListeners = CopyOnWriteArrayList<XposedServiceHelper.OnServiceListener>()
    private var service: XposedService? = null

    override fun getRemotePreferences(group: String): SharedPreferences =
        remotePrefs.getOrPut(group) { RemotePrefs() }

    override fun log(priority: Int, tag: String, msg: String) {
        val line = "${"??VDIWEA".getOrElse(priority) { '?' }}/$tag: $msg"
        logs += line
        println(line)
    }

    override fun log(priority: Int, tag: String, msg: String, tr: Throwable) = log(priority, tag, "$msg: $tr")

    override fun hook(origin: Method) = object : XposedInterface.HookBuilder {
        override fun intercept(hooker: XposedInterface.Hooker): XposedInterface.HookHandle {
            origin.isAccessible = true
            hooks.getOrPut(origin) { CopyOnWriteArrayList() } += hooker
            return object : XposedInterface.HookHandle {}
        }
    }

    fun isHooked(method: Method) = !hooks[method].isNullOrEmpty()

    /** A call of [method] on [thisObject] as the hooked process makes it: through every hooker, in order. */
    fun invoke(method: Method, thisObject: Any?, vararg args: Any?): Any? {
        val hookers = hooks[method].orEmpty().toList()
        return Chain(method, thisObject, arrayOf(*args), hookers, 0).proceed()
    }

    private class Chain(
        val method: Method,
        override val thisObject: Any?,
        val args: Array<Any?>,
        val hookers: List<XposedInterface.Hooker>,
        val next: Int,
    ) : XposedInterface.Chain {
        override fun getArg(index: Int): Any? = args[index]
        override fun proceed(): Any? = proceed(args)
        override fun proceed(args: Array<out Any?>): Any? {
            if (next < hookers.size) return hookers[next].intercept(Chain(method, thisObject, arrayOf(*args), hookers, next + 1))
            method.isAccessible = true
            return try { method.invoke(thisObject, *args) } catch (e: InvocationTargetException) { throw e.targetException }
        }
    }

    /**
     * Loads the module whose META-INF/xposed files [loader] holds, as LSPosed does for a process:
     * each java_init.list class is created and gets onModuleLoaded.
     */
    fun loadModules(loader: ClassLoader, processName: String): List<XposedModule> {
        val minApi = read(loader, "module.prop").firstOrNull { it.startsWith("minApiVersion=") }
            ?.substringAfter('=')?.toInt() ?: 0
        check(minApi <= apiVersion) { "module needs API $minApi" }
        return read(loader, "java_init.list").map { name ->
            (loader.loadClass(name).getDeclaredConstructor().newInstance() as XposedModule).also {
                it.onModuleLoaded(object : XposedModuleInterface.ModuleLoadedParam {
                    override val processName = processName
                })
            }
        }
    }

    /** Hands a started package to [modules] if scope.list names it: onPackageLoaded, then onPackageReady. */
    fun loadPackage(modules: List<XposedModule>, appInfo: ApplicationInfo, classLoader: ClassLoader) {
        val loader = modules.firstOrNull()?.javaClass?.classLoader ?: return
        if (appInfo.packageName !in read(loader, "scope.list")) return
        for (m in modules) m.onPackageLoaded(object : XposedModuleInterface.PackageLoadedParam {
            override val packageName: String = appInfo.packageName
            override val applicationInfo = appInfo
            override val defaultClassLoader = classLoader
        })
        for (m in modules) m.onPackageReady(object : XposedModuleInterface.PackageReadyParam {
            override val packageName: String = appInfo.packageName
            override val applicationInfo = appInfo
            override val classLoader = classLoader
            override val isFirstPackage = true
        })
    }

    private fun read(loader: ClassLoader, file: String): List<String> =
        loader.getResourceAsStream("META-INF/xposed/$file")?.bufferedReader()?.readLines()
            ?.map { it.trim() }?.filter { it.isNotEmpty() && !it.startsWith("#") }.orEmpty()

    fun addServiceListener(listener: XposedServiceHelper.OnServiceListener) {
        serviceListeners += listener
        service?.let { listener.onServiceBind(it) }
    }

    /** The app's process binds the framework's service: every registered listener gets it. */
    fun bindService(): XposedService {
        val s = service ?: XposedService().also { service = it }
        serviceListeners.forEach { it.onServiceBind(s) }
        return s
    }

    /** Forgets hooks, preferences, the service and the log, for a new host run. */
    fun reset() {
        hooks.clear(); remotePrefs.clear(); serviceListeners.clear(); service = null; logs.clear()
        moduleApplicationInfo = ApplicationInfo()
    }
}
