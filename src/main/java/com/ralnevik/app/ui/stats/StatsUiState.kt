package com.ralnevik.app.ui.stats

import com.ralnevik.app.domain.model.CategorySlice
import com.ralnevik.app.domain.model.DayPoint
import com.ralnevik.app.domain.model.LocationStat
import com.ralnevik.app.domain.model.StatsSummary
import java.io.File
import java.time.LocalDate

/**
 * Defaults describe the screen before any fetch: MONTH selected, nothing loaded, no summary, empty
 * lists, no error. The loaded flag separates a first load from a refresh, and the export fields
 * are kept apart from the stats error so that a failed export leaves the shown stats in place.
 */
data class StatsUiState(
    val period: StatsPeriod = StatsPeriod.MONTH,
    val summary: StatsSummary? = null,
    val slices: List<CategorySlice> = emptyList(),
    val locations: List<LocationStat> = emptyList(),
    val calendar: List<DayPoint> = emptyList(),
    /** Whether a first load has completed. */
    val loaded: Boolean = false,
    /** A fetch is in flight. */
    val loading: Boolean = false,
    /** A re-fetch is in flight. */
    val refreshing: Boolean = false,
    val error: String? = null,
    /** Bounds of the custom range. */
    val customFrom: LocalDate? = null,
    val customTo: LocalDate? = null,
    /** An export is in flight. */
    val exporting: Boolean = false,
    /** Export failure message. */
    val exportError: String? = null,
    /** The file written by the last export. */
    val exportedFile: File? = null,
)
