/*
 * Treats a connection as Wi-Fi when the active network has Wi-Fi or Ethernet transport, and
 * answers false when the service or capabilities are missing or any call throws.
 */
package com.melrotec.miuix.cardface.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** 当前活动网络是否为 Wi-Fi 或以太网。 */
object NetworkStatus {

    fun isWifi(context: Context): Boolean = try {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    } catch (_: Throwable) { false }
}
