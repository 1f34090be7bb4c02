/*
 * Holds one drink line with its volume, quantity, unit and alcohol grams; catalogId may be null.
 */
package com.ralnevik.app.domain.model

data class DrinkItem(
    val id: Long,
    val catalogId: Long?,
    val name: String,
    val category: DrinkCategory,
    val abv: Double,
    val volumeMl: Int,
    val quantity: Double,
    val unit: DrinkUnit,
    val alcoholGrams: Double,
    val photoUrl: String,
    val imageUrl: String,
)
