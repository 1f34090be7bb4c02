/*
 * Compose UI test on Robolectric for the reminder settings screen, checking that pending
 * WorkManager work follows each switch. It waits for the scheduling done at process start, then
 * stores and applies all-off settings. It turns the daily switch on, picks 07:30, toggles
 * interaction on and off, and turns daily off again, waiting after each step for the pending work
 * to match. At the end the stored settings must be all off and keep the chosen time.
 */
package com.ralnevik.app.me

import android.Manifest
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ralnevik.app.app
import com.ralnevik.app.idleUntil
import com.ralnevik.app.data.local.NotifySettings
import com.ralnevik.app.data.local.NotifySettingsStore
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.notify.NotificationScheduler
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** 提醒设置：每日提醒开关与时间、互动通知开关，排期随设置走。 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class NotifySettingsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Returns the work under a unique name that has not finished, meaning it is enqueued, running
     * or blocked.
     */
    private fun pending(name: String): List<WorkInfo> =
        WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }

    @Test fun dailyReminderAtChosenTimeAndInteractionSwitchDriveTheScheduledWork() {
        // Grants the notification permission to the shadow app before any switch is touched.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // 进程启动时按默认设置（全开）排好两项工作；等它排完，再换成全关
        idleUntil("startup scheduling") { pending("interaction_poll").isNotEmpty() }
        // The off settings are applied only after the startup work is pending. Otherwise startup
        // scheduling that finished late could enqueue work after them.
        val off = NotifySettings(dailyEnabled = false, interactionEnabled = false)
        runBlocking {
            NotifySettingsStore(app()).save(off)
            // Stores and applies the off settings, so both the screen's switches and the pending
            // work start from off.
            NotificationScheduler.reschedule(app(), off)
        }
        signIn(newAccount("守时"))
        launchApp().use {
            compose.waitForText("开始记录")
            compose.onNodeWithText("我的").performClick()
            compose.waitForText("提醒").performScrollTo().performClick()
            compose.waitForTag("notify_daily_switch").assertIsOff()
            // waitForIdle inside the poll lets pending Compose and main-thread work run between
            // checks, for up to 20 seconds.
            compose.waitUntil(20_000) { compose.waitForIdle(); pending("daily_reminder").isEmpty() && pending("interaction_poll").isEmpty() }

            compose.onNodeWithTag("notify_daily_switch").performClick()
            compose.onNodeWithTag("notify_time_row").performClick()
            compose.waitForText("确定")
            // The time dialog is driven through content descriptions: tap hour 7, switch to
            // minutes, then wait until the minute dial offers 30.
            compose.onNodeWithContentDescription("7 hours").performClick()
            compose.onNodeWithContentDescription("Select minutes", substring = true).performClick()
            compose.waitUntil(20_000) {
                runCatching { compose.onNodeWithContentDescription("30 minutes").assertExists() }.isSuccess
            }
            compose.onNodeWithContentDescription("30 minutes").performClick()
            compose.onNodeWithText("确定").performClick()
            compose.waitForText("07:30")
            // The next run, in local time and cut to the minute, must be at 07:30.
            compose.waitUntil(20_000) {
                compose.waitForIdle()
                pending("daily_reminder").any {
                    Instant.ofEpochMilli(it.nextScheduleTimeMillis).atZone(ZoneId.systemDefault()).toLocalTime()
                        .withSecond(0).withNano(0) == LocalTime.of(7, 30)
                }
            }
            // Exactly one daily run is pending, so setting the time replaced the work rather than
            // adding more.
            assertEquals(1, pending("daily_reminder").size)

            compose.onNodeWithTag("notify_interaction_switch").performClick()
            compose.waitUntil(20_000) { compose.waitForIdle(); pending("interaction_poll").isNotEmpty() }
            // Turns interaction off, then daily off, after which both names must end with no
            // pending work.
            compose.onNodeWithTag("notify_interaction_switch").performClick()
            compose.onNodeWithTag("notify_daily_switch").performClick()
            compose.waitUntil(20_000) { compose.waitForIdle(); pending("interaction_poll").isEmpty() && pending("daily_reminder").isEmpty() }
        }
        // The picked time stays stored after the daily switch is turned off again, and off.copy
        // keeps both switches off.
        assertEquals(off.copy(dailyHour = 7, dailyMinute = 30), runBlocking { NotifySettingsStore(app()).load() })
    }
}
