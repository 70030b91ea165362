/*
 * Keeps a Compose state in step with whether the device is on Wifi. rememberIsWifi seeds the state
 * from NetworkStatus.isWifi and registers a callback for Wifi networks. That callback rewrites the
 * state when capabilities change or a network is lost. NetworkCallbackDisposable unregisters it
 * when the effect leaves composition.
 */
package com.melrotec.miuix.cardface.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.melrotec.miuix.cardface.core.NetworkStatus

/** Re-reads the Wifi state whenever the network capabilities change or a network is lost. */
class WifiNetworkCallback(
    private val context: Context,
    private val wifi: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        wifi.value = NetworkStatus.isWifi(context)
    }

    override fun onLost(network: Network) {
        wifi.value = NetworkStatus.isWifi(context)
    }
}

/** Observe Wifi connectivity changes via system callbacks. */
@Composable
fun rememberIsWifi(context: Context): Boolean {
    val wifi = androidx.compose.runtime.remember { mutableStateOf(NetworkStatus.isWifi(context)) }

    // Keyed on Unit, so the callback is registered once while this composable stays in
    // composition, even if the context argument changes.
    androidx.compose.runtime.DisposableEffect(Unit) {
        val manager = context.getSystemService(ConnectivityManager::class.java)

        val callback = WifiNetworkCallback(context, wifi)

        // If registration throws, the error is dropped and the state keeps its initial value.
        runCatching {
            val request =
                NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build()
            manager?.registerNetworkCallback(request, callback)
        }

        NetworkCallbackDisposable(manager, callback)
    }

    return wifi.value
}
