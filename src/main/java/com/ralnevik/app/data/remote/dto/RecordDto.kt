package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 记录的线格式。 */
@Serializable
data class RecordDto(
    val id: Long,
    @SerialName("drank_at") val drankAt: String,
    @SerialName("location_name") val locationName: String = "",
    val mood: Int? = null,
    val rating: Int? = null,
    val note: String = "",
    @SerialName("alcohol_grams") val alcoholGrams: Double = 0.0,
    val items: List<DrinkItemDto> = emptyList(),
    val companions: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
)
