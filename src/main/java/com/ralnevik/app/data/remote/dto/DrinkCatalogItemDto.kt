/*
 * Holds one drink catalog entry decoded from JSON, mapping snake_case keys to properties.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name, category, abv and default_volume_ml must be present in the JSON; any other
 * missing key takes its default, such as 100.0 for cup_ml.
 */
@Serializable
data class DrinkCatalogItemDto(
    val id: Long,
    val name: String,
    @SerialName("name_en") val nameEn: String = "",
    val category: String,
    val subcategory: String = "",
    val brand: String = "",
    val abv: Double,
    @SerialName("default_volume_ml") val defaultVolumeMl: Int,
    @SerialName("variant_group") val variantGroup: String = "",
    val packaging: String = "",
    val country: String = "",
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("cup_ml") val cupMl: Double = 100.0,
    val source: String = "builtin",
)
