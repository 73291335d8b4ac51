/*
 * Publishes the device's internet reachability as a LiveData of ONLINE or OFFLINE values. While
 * the LiveData has active observers, a ConnectivityManager callback for internet-capable networks
 * turns availability, loss and capability changes into posted statuses. When the last observer
 * goes inactive, the callback is unregistered. The companion's isConnected gives a one-off check
 * of the active network without observing.
 */
package com.caltanex.nativeLayer.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

import androidx.lifecycle.LiveData

class NetworkMonitor(private val context: Context) : LiveData<NetworkStatus>() {

    /**
     * This manager is shared by the callback's capability lookups and by registration and
     * unregistration.
     */
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * onActive assigns this and onInactive reads it. LiveData only calls onInactive after a
     * matching onActive, so the lateinit is set by then.
     */
    private lateinit var connectivityManagerCallback: ConnectivityManager.NetworkCallback

    private fun getConnectivityManagerCallback(): ConnectivityManager.NetworkCallback {
        return object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                super.onAvailable(network)
                // Capabilities can be null for a network that has already gone away, and the
                // status then falls to OFFLINE. Callbacks arrive off the main thread, hence
                // postValue rather than setValue.
                val networkCapability = connectivityManager.getNetworkCapabilities(network)
                val hasNetworkConnection =
                        networkCapability?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ?: false

                println("Is connected: $hasNetworkConnection)")
                if (hasNetworkConnection) {
                    postValue(NetworkStatus.ONLINE)
                } else {
                    postValue(NetworkStatus.OFFLINE)
                }
            }

            override fun onLost(network: Network) {
                super.onLost(network)
                // Any lost network reports OFFLINE, even if another matching network is still up.
                postValue(NetworkStatus.OFFLINE)
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                super.onCapabilitiesChanged(network, networkCapabilities)
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    postValue(NetworkStatus.ONLINE)
                } else {
                    postValue(NetworkStatus.OFFLINE)
                }
            }
        }
    }

    override fun onActive() {
        super.onActive()
        // A new callback object is built for each activation, so each registration gets its own
        // instance.
        connectivityManagerCallback = getConnectivityManagerCallback()
        val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
        connectivityManager.registerNetworkCallback(networkRequest, connectivityManagerCallback)
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(connectivityManagerCallback)
    }

    companion object {
        /**
         * Returns true only when the active network reports a Wi-Fi or cellular transport. No
         * active network, null capabilities or any other transport give false. It checks the
         * transport, not the internet capability.
         */
        fun isConnected(context: Context): Boolean {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
            if (networkCapabilities != null) {
                when {
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> return true
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> return true
                }
            }
            return false
        }
    }
}
