/*
 * Serializable request body for creating a post, with its text, a category that defaults to
 * "other", and an empty image list by default.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreatePostRequestDto(
    val content: String,
    val category: String = "other",
    val images: List<String> = emptyList(),
)
