/*
 * Groups the drink items and companions of one occasion with its time and place; mood and rating
 * may be null.
 */
package com.ralnevik.app.domain.model

import java.time.Instant

data class DrinkRecord(
    val id: Long,
    val drankAt: Instant,
    val locationName: String,
    val mood: Int?,
    val rating: Int?,
    val note: String,
    val alcoholGrams: Double,
    val items: List<DrinkItem>,
    val companions: List<String>,
)
