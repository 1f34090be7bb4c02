/*
 * Deserializes one page of posts along with the cursor string used to request the following page.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PostListDto(
    val items: List<PostDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
)
