// Stand-in for the libxposed service (not served by any registry here), written for this project
// from its callers: the app's side of the framework, backed by org.lsposed.standin.Framework.
package io.github.libxposed.service

import android.content.SharedPreferences
import org.lsposed.standin.Framework

class XposedService internal constructor() {
    /** The same store the module reads through XposedModule.getRemotePreferences. */
    fun getRemotePreferences(group: String): SharedPreferences = Framework.remotePreferences(group)
}

object XposedServiceHelper {
    interface OnServiceListener {
        fun onServiceBind(service: XposedService)
        fun onServiceDied(service: XposedService)
    }

    private val listeners = java.util.concurrent.CopyOnWriteArrayList<OnServiceListener>()
    @Volatile private var bound: XposedService? = null

    fun registerListener(listener: OnServiceListener) {
        listeners += listener
        bound?.let(listener::onServiceBind)
    }

    /** Called by the framework stand-in when the app's process binds to, or loses, the framework. */
    internal fun bind(service: XposedService?) {
        val old = bound
        bound = service
        if (service != null) listeners.forEach { it.onServiceBind(service) }
        else if (old != null) listeners.forEach { it.onServiceDied(old) }
    }

    internal fun newService() = XposedService()
}
