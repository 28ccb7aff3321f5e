/*
 * Names the active network's transport by asking the connectivity service for its capabilities.
 */
package com.garreno.readability.core.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

object NetworkUtils {

    /**
     * The transport of the active network as the reading logs name it: "WIFI", "CELLULAR",
     * "ETHERNET", "OTHER", or "NONE" when offline.
     */
    fun getNetworkType(context: Context): String {
        // No service, no active network or no capabilities all end in NONE.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork) ?: return "NONE"
        // Transports are checked in order, so a network with several is WIFI before CELLULAR
        // before ETHERNET.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "OTHER"
        }
    }
}
