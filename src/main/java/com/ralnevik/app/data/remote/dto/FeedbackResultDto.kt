/*
 * Decodes a response holding one numeric id, which defaults to 0 when absent.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class FeedbackResultDto(
    val id: Long = 0,
)
