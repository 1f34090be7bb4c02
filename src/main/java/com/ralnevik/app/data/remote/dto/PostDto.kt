package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 广场卡片的线格式；id、content、author 必填，其余缺省为空或 0。
 */
@Serializable
data class PostDto(
    val id: Long,
    val content: String,
    val category: String = "other",
    val images: List<String> = emptyList(),
    @SerialName("created_at") val createdAt: String = "",
    val author: AuthorDto,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
    val liked: Boolean = false,
)
