/*
 * Checks which date range StatsViewModel asks for under each period. The repository is wrapped so
 * that only categories() is intercepted, and it logs its bounds. The local range() helper clears
 * that log, applies one change, waits for the reload to settle without error and returns the
 * single range that was asked for. Each step starts from the state the step before it left.
 */
package com.ralnevik.app.stats

import com.ralnevik.app.TestBackend
import com.ralnevik.app.app
import com.ralnevik.app.idleUntil
import com.ralnevik.app.domain.repository.StatsRepository
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.ui.stats.StatsPeriod
import com.ralnevik.app.ui.stats.StatsViewModel
import java.time.DayOfWeek
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StatsRulesTest {
    private val today = LocalDate.now()

    @Test fun eachPeriodAsksForItsOwnRangeAndCustomBoundsStayInOrder() {
        TestBackend.use()
        signIn(newAccount())
        val real = app().container.statsRepository
        val asked = mutableListOf<Pair<LocalDate, LocalDate>>()   // categories() is asked for the chosen range only
        // Delegation passes every other call through unchanged. The override logs the parsed
        // bounds only after the real call returns.
        val repo = object : StatsRepository by real {
            override suspend fun categories(from: String, to: String) =
                real.categories(from, to).also { asked += LocalDate.parse(from) to LocalDate.parse(to) }
        }
        val vm = StatsViewModel(repo, app().container.recordCsvExporter)
        fun range(change: () -> Unit): Pair<LocalDate, LocalDate> {
            asked.clear()
            change()
            // Both conditions are needed, because the state can read as settled before the
            // change's reload has asked for any data.
            idleUntil("stats reload") { asked.isNotEmpty() && vm.uiState.value.let { !it.loading && !it.refreshing } }
            assertNull(vm.uiState.value.error)
            // single() also fails when one change caused more than one categories() request.
            return asked.single()
        }
        val monday = today.with(DayOfWeek.MONDAY)
        assertEquals("month (first load)", today.withDayOfMonth(1) to today, range {})
        assertEquals("week: Monday to Sunday", monday to monday.plusDays(6), range { vm.onPeriodChange(StatsPeriod.WEEK) })
        assertEquals("year", today.withDayOfYear(1) to today, range { vm.onPeriodChange(StatsPeriod.YEAR) })
        // the drinking calendar under the figures keeps to this month whatever the period
        assertEquals(today.withDayOfMonth(1).toString() to today.toString(),
            vm.uiState.value.calendar.let { it.first().date to it.last().date })
        assertEquals("custom starts as the last 7 days", today.minusDays(6) to today, range { vm.onPeriodChange(StatsPeriod.CUSTOM) })
        val later = today.plusDays(3)
        // The custom range starts as today−6..today. A start of today+3 lies past that end, so
        // both bounds become today+3.
        assertEquals("a start after the end moves the end", later to later, range { vm.onCustomFromChange(later) })
        val earlier = today.minusDays(10)
        // Starting from today+3..today+3, an end of today−10 comes before the start, so both
        // bounds become today−10.
        assertEquals("an end before the start moves the start", earlier to earlier, range { vm.onCustomToChange(earlier) })
    }
}
