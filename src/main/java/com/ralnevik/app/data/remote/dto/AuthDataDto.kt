/*
 * Holds an authentication response decoded by kotlinx.serialization: the token, the expiry read
 * from the JSON key expires_in, and the nested user.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthDataDto(
    val token: String,
    @SerialName("expires_in") val expiresIn: Long,
    val user: UserDto
)
