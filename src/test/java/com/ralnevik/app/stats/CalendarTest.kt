/*
 * Checks the calendar screen through the UI. Each test seeds three records, for today, yesterday
 * and the 15th of last month, then signs in and opens the calendar from home. The tests cover day
 * cells, month paging, the streak text, a day's records, the monthly goal and the shared image.
 * seedAndSignIn must run first, because assertMonthDays and the goal check read the lateinit
 * account and seeds it sets.
 */
package com.ralnevik.app.stats

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ralnevik.app.Account
import com.ralnevik.app.app
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.nextSharedUri
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val today = LocalDate.now()
    private val lastMonth = YearMonth.now().minusMonths(1)
    /**
     * Set by seedAndSignIn; reading it before that throws.
     */
    private lateinit var account: Account
    private lateinit var seeds: List<Seed>

    private fun seedAndSignIn() {
        account = newAccount()
        seeds = account.seed(
            Seed(today, "青岛", "beer", 5.0, 500),                  // 20 g
            Seed(today.minusDays(1), "赤霞珠", "wine", 12.5, 150),   // 15 g
            Seed(lastMonth.atDay(15), "金酒", "spirit", 40.0, 100),  // 32 g
        )
        signIn(account)
    }

    private fun openCalendar() {
        compose.waitForText("开始记录")
        compose.onNodeWithContentDescription("饮酒日历").performClick()
        compose.waitForTag("calendar_prev")
    }

    /**
     * Every seed in the month must show its grams, rounded to a whole number with a g suffix, in
     * the cell tagged with its ISO date. For example, today's 20.0 g appears as 20g in
     * calendar_day_<today>.
     */
    private fun assertMonthDays(month: YearMonth) {
        compose.waitForText("${month.year} 年 ${month.monthValue} 月")
        seeds.filter { YearMonth.from(it.day) == month }.forEach { s ->
            compose.waitForText("${Math.round(s.grams)}g")
            compose.onNodeWithTag("calendar_day_${s.day}").assert(hasText("${Math.round(s.grams)}g"))
        }
    }

    @Test fun monthGridShowsDayGramsPagesMonthsAndShowsTheStreak() {
        seedAndSignIn()
        launchApp().use {
            openCalendar()
            assertMonthDays(YearMonth.now())
            compose.waitForTag("calendar_streak")
            // Today and yesterday both have records, so the current run and the longest run are
            // each 2 days.
            compose.onNodeWithTag("calendar_streak").assertTextEquals("连续饮酒 2 天 · 最长 2 天")
            compose.onNodeWithTag("calendar_prev").performClick()
            assertMonthDays(lastMonth)
            compose.onNodeWithTag("calendar_next").performClick()
            assertMonthDays(YearMonth.now())
            // No month follows the current one, so the next button is disabled.
            compose.onNodeWithTag("calendar_next").assertIsNotEnabled()
        }
    }

    @Test fun aTappedDayListsItsRecords() {
        seedAndSignIn()
        launchApp().use {
            openCalendar()
            compose.waitForText("20g")
            compose.onNodeWithTag("calendar_day_$today").performClick()
            // The day header shows the month and day, and the record's 20 g appears with two
            // decimals.
            compose.waitForText("${today.monthValue} 月 ${today.dayOfMonth} 日")
            compose.waitForText("青岛", substring = true)
            compose.waitForText("20.00")
        }
    }

    /**
     * Scrolls the back control into view, leaves, then opens the calendar again from home, so the
     * goal shown must come from what was saved.
     */
    private fun leaveAndReopen() {
        compose.onNodeWithContentDescription("返回").performScrollTo().performClick()
        openCalendar()
    }

    @Test fun aMonthlyGoalIsKeptAcrossVisitsAndCleared() {
        seedAndSignIn()
        launchApp().use {
            openCalendar()
            compose.waitForText("20g")
            compose.onNodeWithTag("calendar_goal").performScrollTo().performClick()
            compose.waitForTag("calendar_goal_input").performTextInput("100")
            compose.onNodeWithTag("calendar_goal_save").performClick()
            compose.waitForTag("calendar_goal_value")
            leaveAndReopen()
            compose.waitForText("20g")
            // The goal of 100 is still shown after leaving and reopening the screen.
            compose.waitForText("/ 100 g", substring = true)
            compose.onNodeWithTag("calendar_goal_clear").performScrollTo().performClick()
            compose.waitForText("未设置")
            // Waits until the store has dropped the goal, so the reopened screen cannot read the
            // old value.
            compose.waitUntil(20_000) { compose.waitForIdle(); runBlocking { app().container.goalStore.monthlyGoal(account.userId) } == null }
            leaveAndReopen()
            compose.waitForText("20g")
            compose.waitForText("未设置")
        }
    }

    @Test fun theMonthIsSharedAsAnImage() {
        seedAndSignIn()
        launchApp().use {
            openCalendar()
            compose.waitForText("20g")
            compose.onNodeWithTag("calendar_share").performClick()
            val uri = compose.nextSharedUri("image/png")
            val png = File(app().cacheDir, uri.path!!).readBytes()   // the provider's "share" cache path
            // Bytes 1 to 3 of every PNG file are the ASCII letters PNG, so this checks that the
            // shared file is a PNG image.
            assertEquals("PNG", String(png, 1, 3))
        }
    }
}
