/*
 * Holds a date and an image URL, the URL read from the JSON key image_url; absent keys decode as
 * empty strings.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HomeBackgroundDto(
    val date: String = "",
    @SerialName("image_url") val imageUrl: String = ""
)
