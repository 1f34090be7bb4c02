/*
 * One page of posts plus a string cursor for continuing past this page.
 */
package com.ralnevik.app.domain.model

data class PostPage(
    val items: List<Post>,
    val nextCursor: String,
)
