/*
 * Wraps a single email string in a serializable request object.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeRequestDto(
    val email: String,
)
