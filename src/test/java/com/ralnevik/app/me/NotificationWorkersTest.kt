/*
 * Runs the two notification workers directly on Robolectric, built as WorkManager builds them for
 * this application, and checks what the NotificationManager shadow shows. The interaction test
 * seeds a like through the API and saves the session only to disk, so the worker must read it from
 * there. It runs the worker twice, expecting one notification and then none. The daily test runs
 * the reminder with a fixed time and then with no time set, reading the next run from the unique
 * work daily_reminder each time.
 */
package com.ralnevik.app.me

import android.app.Notification
import android.app.NotificationManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ralnevik.app.api
import com.ralnevik.app.app
import com.ralnevik.app.data.local.NotifySettings
import com.ralnevik.app.data.local.NotifySettingsStore
import com.ralnevik.app.data.local.SessionStore
import com.ralnevik.app.domain.model.Session
import com.ralnevik.app.newAccount
import com.ralnevik.app.notify.DailyReminderWorker
import com.ralnevik.app.notify.InteractionWorker
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.ralnevik.app.TestBackend
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 两个通知 Worker，按 WorkManager 的方式运行：互动轮询与每日提醒。 */
@RunWith(RobolectricTestRunner::class)
class NotificationWorkersTest {
    // The worker as WorkManager builds it for this application, run to its result.
    private inline fun <reified W : CoroutineWorker> runWorkerAsWorkManagerWould() {
        // TestListenableWorkerBuilder builds W against the application context, and doWork runs it
        // inline in runBlocking. W is reified so the builder gets its class, and any result other
        // than success fails the test.
        val result = runBlocking { TestListenableWorkerBuilder<W>(app()).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
    }

    /**
     * Collects the text of every notification posted so far. A notification without text shows up
     * as the string null.
     */
    private fun shownTexts(nm: NotificationManager) =
        shadowOf(nm).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }

    // 互动轮询：别人点赞后，会话只在磁盘上的 InteractionWorker 发出通知，且同一条不重复发。
    @Test fun anotherUsersLikeIsNotifiedOnce() {
        // This class has no @Before hook, so the test points at the backend itself.
        TestBackend.use()
        val owner = newAccount("楼主")
        val fan = newAccount("酒友甲")
        // Creates the owner's post through the API and reads its id as string content for the
        // likes path.
        val postId = api("POST", "api/v1/posts", """{"content":"今晚的精酿","category":"beer"}""", owner.token)!!
            .jsonObject["id"]!!.jsonPrimitive.content
        api("POST", "api/v1/posts/$postId/likes", token = fan.token)
        runBlocking {
            NotifySettingsStore(app()).save(NotifySettings(interactionEnabled = true))
            // 会话只写到磁盘：容器里的内存镜像保持未加载，像 WorkManager 冷启动的进程那样
            SessionStore(app()).save(Session(owner.token, owner.userId, owner.nickname))
        }
        // The container's session is still null, so any session the worker finds must have come
        // from disk.
        assertNull(app().container.sessionStore.session.value)
        val nm = app().getSystemService(NotificationManager::class.java)!!

        runWorkerAsWorkManagerWould<InteractionWorker>()
        assertEquals(listOf("酒友甲 赞了你的动态"), shownTexts(nm))

        // 下一次轮询不再为同一条互动重复通知
        nm.cancelAll()
        // The cancelAll above cleared the shown list, so this run's output is checked on its own.
        runWorkerAsWorkManagerWould<InteractionWorker>()
        assertTrue(shownTexts(nm).isEmpty())
        // On the server, the owner has no unread notifications left after the two runs.
        assertEquals(0, api("GET", "api/v1/notifications", token = owner.token)!!.jsonObject["unread"]!!.jsonPrimitive.int)
    }

    @Test fun dailyReminderPostsItsLineAndSchedulesTheNextOne() {
        runBlocking { NotifySettingsStore(app()).save(NotifySettings(dailyEnabled = true, dailyHour = 21, dailyMinute = 0)) }
        val nm = app().getSystemService(NotificationManager::class.java)!!

        runWorkerAsWorkManagerWould<DailyReminderWorker>()
        // This run posts one notification and also leaves the next run enqueued under
        // daily_reminder.
        assertEquals(1, shownTexts(nm).size)
        val next = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("daily_reminder").get()
            .single { it.state == WorkInfo.State.ENQUEUED }
        assertTrue(next.nextScheduleTimeMillis > System.currentTimeMillis())

        // 未设时间：每次随机抽的时间都不会落在刚提醒过的今天
        runBlocking { NotifySettingsStore(app()).save(NotifySettings(dailyEnabled = true, dailyHour = -1)) }
        // There are ten runs because the time is drawn at random. Each draw must land on a later
        // local date than today.
        repeat(10) {
            runWorkerAsWorkManagerWould<DailyReminderWorker>()
            val drawn = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("daily_reminder").get()
                .single { it.state == WorkInfo.State.ENQUEUED }
            assertTrue(Instant.ofEpochMilli(drawn.nextScheduleTimeMillis).atZone(ZoneId.systemDefault()).toLocalDate() > LocalDate.now())
        }
    }
}
