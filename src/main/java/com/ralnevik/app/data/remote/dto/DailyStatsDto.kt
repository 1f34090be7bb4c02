package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============================================================
// 每日统计 DTO
// ============================================================

@Serializable
data class DailyStatsDto(
    val date: String = "",
    @SerialName("alcohol_grams") val alcoholGrams: Double = 0.0,
    @SerialName("record_count") val recordCount: Int = 0,
    @SerialName("item_count") val itemCount: Int = 0
)
