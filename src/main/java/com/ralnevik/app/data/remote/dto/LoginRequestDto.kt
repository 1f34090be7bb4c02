/*
 * Serializable login credentials; neither field has a default, so decoding requires both email and
 * password.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequestDto(val email: String, val password: String)
