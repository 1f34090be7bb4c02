/*
 * A user record decoded from JSON with kotlinx.serialization, with snake_case keys mapped to
 * Kotlin properties.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys left out of the JSON take their defaults, so shareRecords becomes true, but decoding fails
 * if id, email or nickname is missing.
 */
@Serializable
data class UserDto(
    val id: Long,
    val email: String,
    val nickname: String,
    @SerialName("avatar_url") val avatarUrl: String = "",
    @SerialName("share_records") val shareRecords: Boolean = true,
    val bio: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
