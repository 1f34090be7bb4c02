/*
 * Serializable stats summary for a date range, carrying totals, averages and a per-day series of
 * DayPointDto entries.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode as empty strings, zeros or an
 * empty series.
 */
@Serializable
data class StatsSummaryDto(
    val from: String = "",
    val to: String = "",
    @SerialName("total_grams") val totalGrams: Double = 0.0,
    @SerialName("daily_avg") val dailyAvg: Double = 0.0,
    @SerialName("active_days") val activeDays: Int = 0,
    @SerialName("record_count") val recordCount: Int = 0,
    val series: List<DayPointDto> = emptyList(),
)
