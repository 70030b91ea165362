// Stand-in for the libxposed API (io.github.libxposed:api is not served here): the module
// callbacks and the parameters this project reads.
package io.github.libxposed.api

import android.content.pm.ApplicationInfo

interface XposedModuleInterface {
    fun onModuleLoaded(param: ModuleLoadedParam) {}
    fun onPackageLoaded(param: PackageLoadedParam) {}
    fun onPackageReady(param: PackageReadyParam) {}

    interface ModuleLoadedParam {
        val processName: String
    }

    interface PackageLoadedParam {
        val packageName: String
        val applicationInfo: ApplicationInfo
        val defaultClassLoader: ClassLoader
    }

    interface PackageReadyParam {
        val packageName: String
        val applicationInfo: ApplicationInfo
        val classLoader: ClassLoader
        val isFirstPackage: Boolean
    }
}
