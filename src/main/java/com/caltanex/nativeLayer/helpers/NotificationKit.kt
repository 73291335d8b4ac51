package com.caltanex.nativeLayer.helpers

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Notification channels, posts and the app icon's badge, shared by the plugins and services.
 */
object NotificationKit {
    private const val BadgeChannelId = "com.seeknow.badge"
    private const val BadgeNotificationId = 0xBAD
    private var nextNotificationId = 1

    /**
     * On API 33 and later POST_NOTIFICATIONS must be granted; on every version the user must not
     * have turned the app's notifications off.
     */
    fun canPostNotifications(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    fun createNotificationChannel(context: Context, id: String, name: String, description: String) {
        val channel = NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
        channel.description = description
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    fun sendNotification(context: Context, channelId: String, title: String, text: String, smallIcon: Int) {
        if (!canPostNotifications(context)) return
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        context.getSystemService(NotificationManager::class.java).notify(nextNotificationId++, notification)
    }

    /**
     * NotificationKit registers no receiver of its own, so there is nothing to undo.
     */
    fun unregisterNotificationReceiver(context: Context) {}

    /**
     * Android shows the number of the app's badge notification on its icon; 0 removes it.
     */
    fun setIconBadgeCount(context: Context, number: Int) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (number == 0) {
            manager.cancel(BadgeNotificationId)
            return
        }
        val channel = NotificationChannel(BadgeChannelId, "Badge", NotificationManager.IMPORTANCE_LOW)
        channel.setShowBadge(true)
        manager.createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(context, BadgeChannelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setNumber(number)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        manager.notify(BadgeNotificationId, notification)
    }
}
