/*
 * Starts a HookEngine in the wallet package only. onPackageLoaded tries an early start and keeps
 * the engine. onPackageReady starts a fresh engine unless that early engine reported installed
 * hooks, so a failed or empty early attempt gets a second try. onModuleLoaded only attaches
 * logging and records framework details.
 */
package com.melrotec.miuix.cardface.xposed

import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

class HookEntry : XposedModule() {

    /** onPackageLoaded 阶段提前创建的引擎；已装上 hook 时 onPackageReady 不再重复安装。 */
    @Volatile private var earlyEngine: HookEngine? = null

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        if (param.packageName != "com.miui.tsmclient") return
        XLog.attach(this)
        try {
            val engine = HookEngine(this, MethodLocator.OS_MIUI, param.defaultClassLoader, param.applicationInfo)
            engine.start()
            // Stored only after start returns normally, so an exception here leaves it null and
            // onPackageReady tries again.
            earlyEngine = engine
            XLog.i("early hook installed at package load, hooks=${engine.installedHooks}")
        } catch (t: Throwable) {
            XLog.e("early hook failed, fallback to package ready", t)
        }
    }

    override fun onModuleLoaded(param: XposedModuleInterface.ModuleLoadedParam) {
        XLog.attach(this)
        XLog.i("module loaded: api=$apiVersion, framework=$frameworkName $frameworkVersion, process=${param.processName}")
    }

    override fun onPackageReady(param: XposedModuleInterface.PackageReadyParam) {
        // A null engine or one with zero hooks falls through to a fresh install below.
        if (earlyEngine?.installedHooks?.let { it > 0 } == true) {
            XLog.i("package ready: hooks already installed early")
            return
        }
        val pkg = param.packageName
        if (pkg != "com.miui.tsmclient") {
            XLog.d("skip unsupported package: $pkg")
            return
        }
        // osType 固定为 0
        val osType = MethodLocator.OS_MIUI
        XLog.attach(this)
        XLog.i("package ready: $pkg (osType=$osType, firstPackage=${param.isFirstPackage})")
        try {
            // The ready-stage engine uses param.classLoader, where the early engine used
            // defaultClassLoader.
            HookEngine(this, osType, param.classLoader, param.applicationInfo).start()
        } catch (t: Throwable) {
            XLog.e("hook start failed for $pkg", t)
        }
    }
}
