/*
 * Unregisters a Wifi network callback when its Compose effect is disposed, doing nothing for a
 * null manager and ignoring any unregister error.
 */
package com.melrotec.miuix.cardface.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult

class NetworkCallbackDisposable(
    private val cm: ConnectivityManager?,
    private val callback: WifiNetworkCallback,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { cm?.unregisterNetworkCallback(callback) }
    }
}
