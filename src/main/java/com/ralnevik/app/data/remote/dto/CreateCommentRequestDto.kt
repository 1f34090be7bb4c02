/*
 * Encodes a new comment's text with optional parent_id and reply_to_user_id ids, each null when
 * omitted.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateCommentRequestDto(
    val content: String,
    @SerialName("parent_id") val parentId: Long? = null,
    @SerialName("reply_to_user_id") val replyToUserId: Long? = null,
)
