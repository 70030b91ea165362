// Stand-in for the libxposed service (io.github.libxposed:service is not served here): the app
// registers a listener; the stand-in framework hands it the service when the host binds.
package io.github.libxposed.service

import io.github.libxposed.host.Framework

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)
        fun onServiceDied(service: XposedService)
    }

    fun registerListener(listener: OnServiceListener) = Framework.addServiceListener(listener)
}
