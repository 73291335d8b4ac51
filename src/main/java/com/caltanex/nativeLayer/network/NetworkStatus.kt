/*
 * Two-state connectivity value posted by NetworkMonitor.
 */
package com.caltanex.nativeLayer.network

enum class NetworkStatus {
    ONLINE, OFFLINE
}
