/*
 * Exercises the calendar view model without any UI. The container's repositories are wrapped by
 * delegation so that every summary and list call records its date range. The tests then assert on
 * those calls and on uiState after each action. idleUntil waits for the asynchronous loads, while
 * some assertions run right after an action to show the state changed at once or that nothing was
 * asked.
 */
package com.ralnevik.app.stats

import com.ralnevik.app.TestBackend
import com.ralnevik.app.app
import com.ralnevik.app.domain.repository.RecordRepository
import com.ralnevik.app.domain.repository.StatsRepository
import com.ralnevik.app.idleUntil
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.ui.calendar.DrinkCalendarViewModel
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CalendarRulesTest {
    private val today = LocalDate.now()
    private val thisMonth = YearMonth.now()
    private val lastMonth = thisMonth.minusMonths(1)

    @Test fun monthsAreAskedWholeNextStopsAtThisMonthAndDaySelectionFollowsTheRecords() {
        TestBackend.use()
        val account = newAccount()
        account.seed(Seed(today, "青岛", "beer", 5.0, 500), Seed(lastMonth.atDay(15), "金酒", "spirit", 40.0, 100))
        signIn(account)
        val stats = app().container.statsRepository
        val records = app().container.recordRepository
        val months = mutableListOf<Pair<String, String>>()
        val days = mutableListOf<Pair<String?, String?>>()
        // Only summary and list are overridden; every other call goes straight to the real
        // repositories.
        val vm = DrinkCalendarViewModel(
            object : StatsRepository by stats {
                override suspend fun summary(from: String, to: String) = stats.summary(from, to).also { months += from to to }
            },
            object : RecordRepository by records {
                override suspend fun list(cursor: String, limit: Int, from: String?, to: String?, q: String?) =
                    records.list(cursor, limit, from, to, q).also { days += from to to }
            },
            app().container.goalStore, account.userId,
        )
        val state = { vm.uiState.value }
        idleUntil("month") { state().loaded }
        // The first load asks for the current month once, from its first day to its last.
        assertEquals(listOf(thisMonth.atDay(1).toString() to thisMonth.atEndOfMonth().toString()), months)

        vm.selectDay(today)
        idleUntil("day records") { !state().dayLoading }
        // Selecting a day asks for records of that single day, with from and to both equal to it.
        assertEquals(listOf(today.toString() to today.toString()), days)
        assertEquals(listOf("青岛"), state().dayItems.flatMap { r -> r.items.map { it.name } })

        vm.nextMonth()                                        // no month after this one
        assertEquals(thisMonth to today, state().month to state().selected)
        // Staying on the current month makes no second summary call.
        assertEquals(1, months.size)

        vm.previousMonth()
        // Paging back clears the selection at once, before the new month has loaded.
        assertNull(state().selected)
        idleUntil("last month") { months.size == 2 && state().dayOf(lastMonth.atDay(15)) != null }
        assertEquals(lastMonth.atDay(1).toString() to lastMonth.atEndOfMonth().toString(), months.last())
        // 100 ml of gin at 40% gives 100 × 0.4 × 0.8 = 32.0 g for the 15th.
        assertEquals(32.0, state().dayOf(lastMonth.atDay(15))!!.grams, 0.001)

        vm.selectDay(today.plusDays(1))                       // future: ignored
        vm.selectDay(lastMonth.atDay(14))                     // nothing recorded: nothing asked
        assertNull(state().selected)
        vm.selectDay(lastMonth.atDay(15))
        assertEquals(lastMonth.atDay(15), state().selected)
        idleUntil("day records") { !state().dayLoading }
        vm.selectDay(lastMonth.atDay(15))                     // tapped again: deselected
        assertNull(state().selected)
        // Only the selections of today and of the 15th loaded records. The future, empty and
        // deselecting taps made no list call.
        assertEquals(2, days.size)
    }

    /**
     * Goals are kept per user id. A new view model for the same user reads back 120, another user
     * sees none, and setting 0 clears it.
     */
    @Test fun aGoalBelongsToItsUserAndZeroClearsIt() {
        TestBackend.use()
        val account = newAccount()
        val other = newAccount()
        signIn(account)
        val c = app().container
        // Builds a view model for the given user and returns it only after its month has loaded.
        fun calendar(userId: Long) = DrinkCalendarViewModel(c.statsRepository, c.recordRepository, c.goalStore, userId)
            .also { vm -> idleUntil("month") { vm.uiState.value.loaded } }
        calendar(account.userId).setMonthlyGoal(120.0)
        idleUntil("goal saved") { runBlocking { c.goalStore.monthlyGoal(account.userId) } == 120.0 }
        val again = calendar(account.userId)
        idleUntil("goal read back") { again.uiState.value.monthlyGoal == 120.0 }
        assertNull("another user's goal", calendar(other.userId).uiState.value.monthlyGoal)
        again.setMonthlyGoal(0.0)
        // The state drops the goal at once, before the store write that the next wait checks.
        assertNull(again.uiState.value.monthlyGoal)
        idleUntil("goal cleared") { runBlocking { c.goalStore.monthlyGoal(account.userId) } == null }
    }
}
