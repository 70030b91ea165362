// Stand-in for the libxposed service (io.github.libxposed:service is not served here): the
// app-side handle to the framework; its remote preferences are the ones modules read.
package io.github.libxposed.service

import android.content.SharedPreferences
import io.github.libxposed.host.Framework

class XposedService internal constructor() {
    fun getRemotePreferences(group: String): SharedPreferences = Framework.getRemotePreferences(group)
}
