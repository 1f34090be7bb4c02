package com.ralnevik.app.notify

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.ralnevik.app.data.local.NotifySettings
import java.time.Duration
import java.time.LocalDateTime
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/**
 * (Re)schedules the two notification workers from the current settings:
 *  - one-shot daily reminder (self-rescheduling, random time in the window when none is set)
 *  - periodic ~15-min interaction poll
 */
object NotificationScheduler {
    private const val DAILY_WORK = "daily_reminder"
    private const val INTERACTION_WORK = "interaction_poll"

    fun reschedule(context: Context, settings: NotifySettings) {
        Notifications.ensureChannels(context)
        val wm = WorkManager.getInstance(context)

        // Tear down existing reminder chain so settings changes take effect.
        wm.cancelUniqueWork(DAILY_WORK)
        if (settings.dailyEnabled) scheduleDaily(context, settings)

        if (settings.interactionEnabled) {
            // Fifteen minutes is the shortest interval WorkManager accepts for periodic work.
            val poll = PeriodicWorkRequestBuilder<InteractionWorker>(15, TimeUnit.MINUTES).build()
            // UPDATE keeps the existing poll's timing instead of restarting it on every settings
            // save.
            wm.enqueueUniquePeriodicWork(INTERACTION_WORK, ExistingPeriodicWorkPolicy.UPDATE, poll)
        } else {
            wm.cancelUniqueWork(INTERACTION_WORK)
        }
    }

    /**
     * Schedule the next daily reminder at a (possibly re-jittered) time in the window; after a
     * reminder has fired ([afterFiring]), a drawn time is never on the same day.
     */
    fun scheduleDaily(context: Context, settings: NotifySettings, afterFiring: Boolean = false) {
        // A negative hour means "no time set": a fresh time is drawn between 20:00 and 22:59 on
        // each scheduling, so the reminder drifts day to day.
        val hour = if (settings.dailyHour < 0) (20..22).random() else settings.dailyHour
        val minute = if (settings.dailyHour < 0) (0..59).random() else settings.dailyMinute

        val now = LocalDateTime.now()
        var target = LocalDateTime.of(now.toLocalDate(), LocalTime.of(hour, minute))
        // A time equal to or before now moves to tomorrow; at 21:30 with target 21:00, the delay
        // is 23.5 hours. After a reminder fired, a time drawn later the same evening moves too.
        if (!target.isAfter(now) || (afterFiring && settings.dailyHour < 0)) target = target.plusDays(1)
        val delayMs = Duration.between(now, target).toMillis()

        val req = OneTimeWorkRequestBuilder<DailyReminderWorker>()
            .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(DAILY_WORK, ExistingWorkPolicy.REPLACE, req)
    }
}
