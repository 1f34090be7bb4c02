/*
 * Aggregates one named location's total grams and visit count.
 */
package com.ralnevik.app.domain.model

data class LocationStat(
    val name: String,
    val grams: Double,
    val visits: Int,
)
