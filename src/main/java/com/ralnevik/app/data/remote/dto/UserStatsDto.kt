/*
 * Holds a user's aggregate statistics decoded from JSON with kotlinx.serialization, mapping
 * snake_case keys onto Kotlin properties.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a response missing a key decodes to zero or an empty string
 * instead of failing.
 */
@Serializable
data class UserStatsDto(
    @SerialName("record_count") val recordCount: Long = 0,
    @SerialName("item_count") val itemCount: Long = 0,
    @SerialName("total_grams") val totalGrams: Double = 0.0,
    @SerialName("top_subcategory") val topSubcategory: String = "",
    @SerialName("top_sub_label") val topSubLabel: String = "",
    @SerialName("joined_days") val joinedDays: Int = 0,
    @SerialName("post_count") val postCount: Long = 0
)
