/*
 * Holds the request body for creating a drink, serialized with kotlinx.serialization.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Callers must supply name, category, abv and defaultVolumeMl, which is written under the key
 * default_volume_ml; the other fields default to empty strings.
 */
@Serializable
data class CreateDrinkRequestDto(
    val name: String,
    val category: String,
    val subcategory: String = "",
    val abv: Double,
    @SerialName("default_volume_ml") val defaultVolumeMl: Int,
    val brand: String = "",
    val country: String = "",
    val packaging: String = "",
)
