/*
 * One calendar cell: a date with its total grams and record count.
 */
package com.ralnevik.app.ui.calendar

import java.time.LocalDate

data class CalendarDay(
    val date: LocalDate,
    val grams: Double,
    val records: Int,
)
