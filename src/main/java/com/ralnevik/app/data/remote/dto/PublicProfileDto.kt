/*
 * Deserializes a public user profile in which every field has a default, so absent keys still
 * decode; shareRecords is the only field that defaults to true.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PublicProfileDto(
    val id: Long = 0,
    val nickname: String = "",
    @SerialName("avatar_url") val avatarUrl: String = "",
    val bio: String = "",
    @SerialName("joined_days") val joinedDays: Int = 0,
    @SerialName("post_count") val postCount: Long = 0,
    @SerialName("share_records") val shareRecords: Boolean = true,
)
