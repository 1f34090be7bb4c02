/*
 * Decodes an author object; a missing nickname or avatar_url becomes an empty string rather than
 * failing decoding, while id is required.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthorDto(
    val id: Long,
    val nickname: String = "",
    @SerialName("avatar_url") val avatarUrl: String = ""
)
