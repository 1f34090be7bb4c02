package com.ralnevik.app.ui.calendar

import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.domain.model.Streak

import java.time.LocalDate
import java.time.YearMonth

/** Screen state. */
data class DrinkCalendarUiState(
    val month: YearMonth = YearMonth.now(),
    /** Per-day totals keyed by date. */
    val days: Map<LocalDate, CalendarDay> = emptyMap(),
    /** Active days within the focused month. */
    val monthActiveDays: Int = 0,
    /** Total drinks within the focused month. */
    val monthRecords: Int = 0,
    /** Total grams within the focused month. */
    val monthGrams: Double = 0.0,
    val loading: Boolean = true,
    /** Whether month data has been loaded at least once. */
    val loaded: Boolean = false,
    /** Error message if the last load failed. */
    val errorMessage: String? = null,
    /** Currently tapped day, if any. */
    val selected: LocalDate? = null,
    /** Drinks recorded on [selected]. */
    val dayItems: List<DrinkRecord> = emptyList(),
    val dayLoading: Boolean = false,
    /** Current streak, if known. */
    val streak: Streak? = null,
    // User's monthly target in grams, or null when unset.
    val monthlyGoal: Double? = null,
) {
    /** Cap paging at the current month. */
    val canGoNext: Boolean get() = month < YearMonth.now()
    /** Totals for [date], or null if none. */
    fun dayOf(date: LocalDate): CalendarDay? = days[date]
}
