package com.ralnevik.app.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ralnevik.app.data.local.NotifySettingsStore

/**
 * One-shot daily reminder. Fires a random line, then — because WorkManager one-shots don't
 * repeat on their own — reschedules itself for the next day.
 */
class DailyReminderWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val settings = NotifySettingsStore(applicationContext).load()
        // When disabled, returning here also ends the self-rescheduling chain; only a later
        // reschedule restarts it.
        if (!settings.dailyEnabled) return Result.success()

        // Posts under one fixed id, so a reminder still showing is replaced instead of stacked.
        Notifications.dailyReminder(applicationContext, LINES.random())

        // Chain the next day's reminder (re-drawing the time when none is set).
        NotificationScheduler.scheduleDaily(applicationContext, settings, afterFiring = true)
        return Result.success()
    }

    private companion object {
        val LINES = listOf(
            "今天喝了没？记一杯，过段时间回看会很有意思。",
            "睡前问一句：今天那杯，记了吗？",
            "今天喝得怎么样？三秒钟记下来。",
            "别忘了今天的那一杯。",
            "有空的话，把今天喝的记一下吧。",
        )
    }
}
