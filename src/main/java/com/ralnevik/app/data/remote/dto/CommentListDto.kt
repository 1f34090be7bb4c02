/*
 * Decodes one page of comments plus a cursor string sent as next_cursor.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentListDto(
    val items: List<CommentDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
)
