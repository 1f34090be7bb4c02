/*
 * Holds one snapshot of the post detail screen's state as read-only fields.
 */
package com.ralnevik.app.ui.post

import com.ralnevik.app.domain.model.Comment
import com.ralnevik.app.domain.model.Post

/**
 * Defaults describe the first load: loading is true, post is null, every list and the deletion set
 * are empty, and there is no cursor, reply target or error.
 */
data class PostDetailUiState(
    val post: Post? = null,
    val comments: List<Comment> = emptyList(),
    val pendingComments: List<Comment> = emptyList(),
    val nextCursor: String? = null,
    val loadingMore: Boolean = false,
    val loading: Boolean = true,
    val commentInput: String = "",
    val commenting: Boolean = false,
    val replyingTo: Comment? = null,
    val deletingCommentIds: Set<Long> = emptySet(),
    val commentsError: String? = null,
    val error: String? = null,
)
