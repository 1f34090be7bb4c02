/*
 * Decodes a comment from snake_case JSON keys; id, content and the nested author must be present.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CommentDto(
    val id: Long,
    val content: String,
    @SerialName("created_at") val createdAt: String = "",
    val author: AuthorDto,
    @SerialName("parent_id") val parentId: Long? = null,
    @SerialName("reply_to_user_id") val replyToUserId: Long? = null,
    @SerialName("comment_count") val commentCount: Int? = null,
)
