/*
 * Pairs a newly created comment with an accompanying comment count.
 */
package com.ralnevik.app.domain.model

data class NewComment(
    val comment: Comment,
    /** 评论数；可为 null。 */
    val commentCount: Int?,
)
