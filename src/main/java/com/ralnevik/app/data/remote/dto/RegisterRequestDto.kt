/*
 * Serializable registration fields, where nickname and code default to empty strings when not
 * supplied.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequestDto(
    val email: String,
    val password: String,
    val nickname: String = "",
    val code: String = "",
)
