/*
 * Holds gram total, daily average and counts for a from–to span, with a DayPoint series.
 */
package com.ralnevik.app.domain.model

data class StatsSummary(
    val from: String,
    val to: String,
    val totalGrams: Double,
    val dailyAvg: Double,
    val activeDays: Int,
    val recordCount: Int,
    val series: List<DayPoint>,
)
