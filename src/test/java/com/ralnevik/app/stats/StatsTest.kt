/*
 * End-to-end Compose tests of the stats tab. Each test seeds five one-drink records for a new
 * account through the API, signs in, launches the app and opens the tab. assertRange works out the
 * expected total and the set of category labels from the same Seed list, filtered to the range on
 * screen, so no figure is written into the test by hand. The custom test drives the two date pills
 * through the date picker. The export test reads back the CSV file handed to the share sheet.
 */
package com.ralnevik.app.stats

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

import com.ralnevik.app.Account
import com.ralnevik.app.api
import com.ralnevik.app.app
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.nextSharedUri
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One drink drunk at local noon of [day]; the replacement counts grams = ml × abv/100 × 0.8. */
internal data class Seed(val day: LocalDate, val name: String, val category: String, val abv: Double, val ml: Int) {
    /**
     * Not rounded here. For example, 500 ml at 5.0 gives 500 × 5/100 × 0.8 = 20.0, and assertRange
     * formats the sum to one decimal.
     */
    val grams get() = ml * abv / 100 * 0.8
    /**
     * getValue throws for any category outside these four keys. The values are the texts
     * assertRange looks for on screen.
     */
    val label get() = mapOf("beer" to "啤酒", "wine" to "葡萄酒", "spirit" to "烈酒", "other" to "其他").getValue(category)
}

/**
 * Posts one record per seed, each with a single item in ml, using the account's token. The reply
 * is not read, and the seeds come back so that callers can derive expected values.
 */
internal fun Account.seed(vararg seeds: Seed) = seeds.onEach { s ->
    val at = s.day.atTime(12, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime()
    api("POST", "api/v1/records", """{"drank_at":"$at","items":[{"name":"${s.name}","category":"${s.category}",""" +
        """"abv":${s.abv},"quantity":${s.ml},"unit":"ml"}]}""", token)
}.toList()

@RunWith(RobolectricTestRunner::class)
class StatsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val today = LocalDate.now()

    /** Records on days that fall differently into this week / month / year. */
    private fun seedAndOpenStats(): List<Seed> {
        val account = newAccount()
        // Which seeds fall in this week, month or year depends on today. The 45- and 400-day-old
        // seeds are never in this week or month, and the 400-day-old one is never in this year.
        val seeds = account.seed(
            Seed(today, "青岛", "beer", 5.0, 500),                     // 20 g
            Seed(today.minusDays(1), "赤霞珠", "wine", 12.5, 150),      // 15 g
            Seed(today.minusDays(9), "威士忌", "spirit", 40.0, 50),     // 16 g
            Seed(today.minusDays(45), "金酒", "spirit", 40.0, 100),     // 32 g
            Seed(today.minusDays(400), "米酒", "other", 10.0, 100),     // 8 g
        )
        signIn(account)
        return seeds
    }

    private fun openStatsTab() {
        compose.waitForText("开始记录")
        // onFirst is used because the label may sit on more than one node.
        compose.onAllNodesWithText("统计").onFirst().performClick()
        // The WEEK period tag appearing shows that the stats screen has been composed.
        compose.waitForTag("stats_period_WEEK")
    }

    /** The total card and the category split show exactly the records of [from]..[to]. */
    private fun assertRange(seeds: List<Seed>, from: LocalDate, to: LocalDate) {
        val inRange = seeds.filter { it.day in from..to }
        // Locale.US keeps the decimal point a dot. For example, seeds of 20 g and 15 g must show
        // 35.0.
        compose.waitForText(String.format(Locale.US, "%.1f", inRange.sumOf { it.grams }))
        val labels = inRange.map { it.label }.toSet()
        // Every seeded label is checked, not only those in range, so an out-of-range category that
        // still shows fails the test.
        seeds.map { it.label }.toSet().forEach { label ->
            val shown = compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()
            assertEquals("category $label for $from..$to", label in labels, shown)
        }
    }

    @Test fun weekMonthAndYearShowTheirRecordsTotalsAndCategories() {
        val seeds = seedAndOpenStats()
        launchApp().use {
            openStatsTab()
            assertRange(seeds, today.withDayOfMonth(1), today)      // 本月 is the default
            compose.onNodeWithTag("stats_period_WEEK").performClick()
            val monday = today.with(DayOfWeek.MONDAY)
            assertRange(seeds, monday, monday.plusDays(6))
            compose.onNodeWithTag("stats_period_YEAR").performClick()
            assertRange(seeds, today.withDayOfYear(1), today)
        }
    }

    /** Opens the day picker from the pill showing [shown] and confirms [target], paging months as needed. */
    private fun pickDay(shown: LocalDate, target: LocalDate) {
        compose.onNodeWithText(shown.toString()).performClick()
        compose.waitForText("确定")
        // Counts the months to page back. For example, a shown day in March and a target in
        // February give 1. The target is never later than the shown day here.
        repeat(((shown.year - target.year) * 12 + shown.monthValue - target.monthValue)) {
            compose.onNodeWithContentDescription("Change to previous month").performClick()
            compose.waitForIdle()
        }
        // Day cells are matched by their accessible text in "MMMM d, yyyy" form, as a substring.
        compose.onNodeWithText(target.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), substring = true)
            .performClick()
        compose.onNodeWithText("确定").performClick()
        // The pill showing the target's ISO date confirms that the choice took effect.
        compose.waitForText(target.toString())
    }

    @Test fun customRangeFromTheTwoDayPickersShowsThatRangesRecords() {
        val seeds = seedAndOpenStats()
        launchApp().use {
            openStatsTab()
            compose.onNodeWithTag("stats_period_CUSTOM").performClick()
            // 自定义 starts as the last 7 days; pick 9 days ago .. yesterday
            pickDay(today.minusDays(6), today.minusDays(9))
            // Yesterday still lies after the new start of today−9.
            pickDay(today, today.minusDays(1))
            assertRange(seeds, today.minusDays(9), today.minusDays(1))
        }
    }

    @Test fun exportWritesTheRangesCsvAndOffersItToShare() {
        val seeds = seedAndOpenStats()
        launchApp().use {
            openStatsTab()
            compose.onNodeWithTag("stats_period_WEEK").performClick()
            val monday = today.with(DayOfWeek.MONDAY)
            assertRange(seeds, monday, monday.plusDays(6))
            compose.onNodeWithTag("stats_export").performClick()
            val uri = compose.nextSharedUri("text/csv")
            // The file name ends with the week's bounds, in the form "<monday>-<sunday>.csv".
            assertTrue(uri.toString(), uri.lastPathSegment!!.endsWith("$monday-${monday.plusDays(6)}.csv"))
            val rows = java.io.File(app().cacheDir, uri.path!!).readLines()  // the provider's "export" cache path
            // Newest day first. Seeds fall on distinct days, so this order is unambiguous.
            val week = seeds.filter { it.day in monday..monday.plusDays(6) }.sortedByDescending { it.day }
            // One header row plus one row per record in the week.
            assertEquals(1 + week.size, rows.size)
            assertTrue(rows[0], rows[0].contains("记录ID,日期"))
            // Each row must contain the seed's day, the 12:00 time seed() posted, an empty column
            // and the drink name.
            week.forEachIndexed { i, s ->
                assertTrue(rows[i + 1], rows[i + 1].contains(",${s.day},12:00,,${s.name},"))
            }
        }
    }
}
