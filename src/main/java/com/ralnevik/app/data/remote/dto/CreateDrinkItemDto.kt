package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized request body; catalogId and unitVolumeMl default to null (and are then omitted),
 * other fields default to empty or 1.0 ml.
 */
@Serializable
data class CreateDrinkItemDto(
    @SerialName("catalog_id") val catalogId: Long? = null,
    val name: String = "",
    val category: String = "",
    val abv: Double = 0.0,
    val quantity: Double = 1.0,
    val unit: String = "ml",
    @SerialName("photo_url") val photoUrl: String = "",
    @SerialName("unit_volume_ml") val unitVolumeMl: Int? = null,
)
