/*
 * Provides two calls: unregister turns off Firebase Messaging auto-init and deletes the token on a
 * background thread, and setIconBadgeNumber passes a clamped count to NotificationKit.
 */
package com.caltanex

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.google.firebase.messaging.FirebaseMessaging
import com.caltanex.nativeLayer.helpers.NotificationKit
import kotlin.concurrent.thread
import kotlin.math.max

@CapacitorPlugin(
    name = "SeekNowPushNotificationsPlugin",
    permissions = [
        Permission(
            alias = "receive",
            strings = [],
        ),
    ],
)
class SeekNowPushNotificationsPlugin : Plugin() {
    @PluginMethod
    fun unregister(call: PluginCall) {
        // The Firebase work runs on a new thread, and the call resolves right away without waiting
        // for token deletion or its outcome.
        thread {
            FirebaseMessaging.getInstance().apply {
                isAutoInitEnabled = false
                deleteToken()
            }
        }
        call.resolve()
    }

    @PluginMethod
    fun setIconBadgeNumber(call: PluginCall) {
        val value = call.getInt("number")
        // A missing number becomes 0, and negatives clamp to 0, so -3 gives 0 while 7 stays 7.
        val number = max(value ?: 0, 0)

        NotificationKit.setIconBadgeCount(context, number)
        call.resolve()
    }
}
