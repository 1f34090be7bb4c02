/*
 * Holds the request body for submitting feedback, serialized with kotlinx.serialization.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only content is required; appVersion is written under the key app_version, and platform defaults
 * to android.
 */
@Serializable
data class CreateFeedbackRequestDto(
    val content: String,
    val contact: String = "",
    @SerialName("app_version") val appVersion: String = "",
    val platform: String = "android",
)
