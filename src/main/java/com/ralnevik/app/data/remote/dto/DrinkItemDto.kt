/*
 * Holds one drink entry for kotlinx.serialization, mapping snake_case keys such as volume_ml and
 * alcohol_grams onto Kotlin properties.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only name, category, abv and volume_ml have no default, so decoding fails when they are absent;
 * other missing keys take the defaults shown.
 */
@Serializable
data class DrinkItemDto(
    val id: Long = 0,
    @SerialName("catalog_id") val catalogId: Long? = null,
    val name: String,
    val category: String,
    val abv: Double,
    @SerialName("volume_ml") val volumeMl: Int,
    val quantity: Double = 1.0,
    val unit: String = "ml",
    @SerialName("alcohol_grams") val alcoholGrams: Double = 0.0,
    @SerialName("photo_url") val photoUrl: String = "",
    @SerialName("image_url") val imageUrl: String = ""
)
