/*
 * Serializable streak data: current and best counts plus the last day, each defaulting to zero or
 * empty when its key is absent.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StreakDto(
    val current: Int = 0,
    val best: Int = 0,
    @SerialName("last_day") val lastDay: String = "",
)
