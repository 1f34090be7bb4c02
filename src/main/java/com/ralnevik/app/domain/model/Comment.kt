/*
 * A single comment with its author and creation time, plus optional reply links that default to
 * null.
 */
package com.ralnevik.app.domain.model

import java.time.Instant

data class Comment(
    val id: Long,
    val content: String,
    val createdAt: Instant,
    val author: Author,
    val parentId: Long? = null,
    val replyToUserId: Long? = null,
)
