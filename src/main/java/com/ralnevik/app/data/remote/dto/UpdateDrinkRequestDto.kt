/*
 * Serializable request body for changing a drink, with every field optional and two keys mapped to
 * snake_case names.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property defaults to null, so a caller passes only the fields it sets.
 */
@Serializable
data class UpdateDrinkRequestDto(
    val name: String? = null,
    @SerialName("name_en") val nameEn: String? = null,
    val category: String? = null,
    val subcategory: String? = null,
    val brand: String? = null,
    val abv: Double? = null,
    @SerialName("default_volume_ml") val defaultVolumeMl: Int? = null,
    val country: String? = null
)
