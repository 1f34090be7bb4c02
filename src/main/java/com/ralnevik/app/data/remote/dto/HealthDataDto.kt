package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ヘルスチェックのデータ。
 */
@Serializable
data class HealthDataDto(
    val service: String,
    val version: String,
    @SerialName("uptime_sec") val uptimeSeconds: Int,
    val mysql: String,
)
