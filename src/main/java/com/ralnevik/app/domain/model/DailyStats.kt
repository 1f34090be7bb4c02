/*
 * Totals for one date: alcohol grams, record count and item count.
 */
package com.ralnevik.app.domain.model

data class DailyStats(
    val date: String,
    val alcoholGrams: Double,
    val recordCount: Int,
    val itemCount: Int,
)
