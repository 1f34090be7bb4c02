/*
 * Polls the notification feed on the IO dispatcher and turns unread interactions into one
 * notification. It exits with success when interaction notifications are off or no session can be
 * loaded. A failed fetch returns retry. When items are unread, it posts one message built from the
 * first item and then marks the feed read.
 */
package com.ralnevik.app.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.ralnevik.app.MojitoApplication
import com.ralnevik.app.data.local.NotifySettingsStore
import com.ralnevik.app.data.remote.apiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Periodic (~15 min) poll for unread feed interactions; fires one interaction notification. */
class InteractionWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val settings = NotifySettingsStore(applicationContext).load()
        if (!settings.interactionEnabled) return@withContext Result.success()

        // The stored session may not be loaded yet in a process that WorkManager started, so the
        // code loads it before checking for a login.
        val container = (applicationContext as MojitoApplication).container
        // Only poll if logged in. A process started by WorkManager in the background has not loaded
        // the stored session yet.
        if (container.sessionStore.session.value == null) container.sessionStore.load()
        container.sessionStore.session.value ?: return@withContext Result.success()

        // Any exception, or a null result, ends in retry rather than failure.
        val feed = runCatching { apiCall { container.api.notifications() } }.getOrNull()
            ?: return@withContext Result.retry()

        if (feed.unread > 0) {
            val first = feed.items.firstOrNull()
            // For example, 3 unread with a first item of type like gives the actor's name plus
            // 赞了你的动态, while an empty list or an unknown type shows the count, 3.
            val text = if (first == null) "你有 ${feed.unread} 条新互动" else when (first.type) {
                "like" -> "${first.actorName} 赞了你的动态"
                "comment" -> "${first.actorName} 评论了你的动态"
                "reply" -> "${first.actorName} 回复了你的评论"
                else -> "你有 ${feed.unread} 条新互动"
            }
            Notifications.interaction(applicationContext, "酒志", text)
            // The result of marking read is discarded, so if it fails, the same items can notify
            // again on the next poll.
            runCatching { apiCall { container.api.markNotificationsRead() } }
        }
        Result.success()
    }
}
