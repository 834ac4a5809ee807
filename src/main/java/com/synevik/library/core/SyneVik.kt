/*
 * Holds the application context from init and uses it to turn a push's data title and body into a
 * high-importance notification. init must run before showNotification, because the lateinit
 * context throws when it has not been set.
 */
package com.synevik.library.core

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage

object SyneVik {
    private const val CHANNEL_ID = "synevik_messages"

    private lateinit var context: Context

    /** Called by the app at start with its application context. */
    @JvmStatic
    fun init(context: Context) {
        // Only the application context is kept, so no shorter-lived context is held by this
        // singleton.
        this.context = context.applicationContext
    }

    /** Posts a SyneVik push as a notification: title and body from its data. */
    @JvmStatic
    fun showNotification(message: RemoteMessage) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This runs on every push, but creating a channel whose id already exists does not add a
        // second channel.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Messages", NotificationManager.IMPORTANCE_HIGH)
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(message.data["title"])
            .setContentText(message.data["body"])
            .build()
        // The id is the current time in milliseconds cut to Int, so pushes in different
        // milliseconds each get their own notification instead of replacing the last one.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
