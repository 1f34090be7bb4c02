/*
 * One post with its author, images, category and engagement counts; category defaults to OTHER
 * when omitted.
 */
package com.ralnevik.app.domain.model

import java.time.Instant

data class Post(
    val id: Long,
    val content: String,
    val category: DrinkCategory = DrinkCategory.OTHER,
    val images: List<String>,
    val createdAt: Instant,
    val author: Author,
    val likeCount: Int,
    val commentCount: Int,
    val liked: Boolean,
)
