/*
 * Creates the two notification channels and posts notifications to them. Each channel has one
 * fixed ID, so a new post replaces the previous notification of its kind instead of stacking. On
 * Android 8 and later a post only shows once its channel exists, and
 * NotificationScheduler.reschedule calls ensureChannels each time it runs. Both public posting
 * methods share one helper, which checks that notifications are enabled, builds the notification
 * and ignores any posting error.
 */
package com.ralnevik.app.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** Channel setup + notification firing. */
object Notifications {
    private const val CHANNEL_DAILY = "daily_reminder"
    private const val CHANNEL_INTERACTION = "interaction"
    private const val DAILY_ID = 1001
    private const val INTERACTION_ID = 1002

    fun ensureChannels(context: Context) {
        // With no NotificationManager available, no channels are created and the method returns
        // quietly.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_DAILY, "每日提醒", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "每天提醒你记一杯" }
        )
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_INTERACTION, "互动通知", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "有人点赞或评论你的动态" }
        )
    }

    fun dailyReminder(context: Context, text: String) {
        notify(context, CHANNEL_DAILY, DAILY_ID, "酒志", text)
    }

    fun interaction(context: Context, title: String, text: String) {
        notify(context, CHANNEL_INTERACTION, INTERACTION_ID, title, text)
    }

    private fun notify(context: Context, channel: String, id: Int, title: String, text: String) {
        // When the user has turned notifications off for the app, nothing is built or posted.
        val granted = NotificationManagerCompat.from(context).areNotificationsEnabled()
        if (!granted) return
        val notification = NotificationCompat.Builder(context, channel)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // Any Throwable from posting is caught, so a worker that calls this still finishes
        // normally.
        try {
            NotificationManagerCompat.from(context).notify(id, notification)
        } catch (_: Throwable) {
            // Failures to post are ignored.
        }
    }
}
