package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 单日数据点：日期、酒精克数与记录数。
 */
@Serializable
data class DayPointDto(
    val date: String,
    val grams: Double = 0.0,
    val records: Int = 0,
)
