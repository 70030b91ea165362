// Stand-in for the libxposed API (not served by any registry here), written for this project from
// its callers.
package io.github.libxposed.api

import android.content.pm.ApplicationInfo

interface XposedModuleInterface {
    interface ModuleLoadedParam {
        val processName: String
    }

    interface PackageLoadedParam {
        val packageName: String
        val applicationInfo: ApplicationInfo
        val defaultClassLoader: ClassLoader
        val isFirstPackage: Boolean
    }

    interface PackageReadyParam : PackageLoadedParam {
        val classLoader: ClassLoader
    }

    fun onModuleLoaded(param: ModuleLoadedParam) {}
    fun onPackageLoaded(param: PackageLoadedParam) {}
    fun onPackageReady(param: PackageReadyParam) {}
}
