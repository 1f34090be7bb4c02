/*
 * A page of comments, plus an optional cursor string for fetching the next page.
 */
package com.ralnevik.app.domain.model

data class CommentPage(val items: List<Comment>, val nextCursor: String?)
