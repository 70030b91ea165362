// Stand-in for the libxposed API (io.github.libxposed:api is not served here): a module's base
// class; every framework call goes to the stand-in framework io.github.libxposed.host.Framework.
package io.github.libxposed.api

import io.github.libxposed.host.Framework

abstract class XposedModule : XposedInterface by Framework, XposedModuleInterface
