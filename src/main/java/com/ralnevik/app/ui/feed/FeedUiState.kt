/*
 * Holds the feed screen's posts and paging cursor, whose derived flags tell first load, more pages
 * and empty apart.
 */
package com.ralnevik.app.ui.feed

import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.Post

data class FeedUiState(
    val posts: List<Post> = emptyList(),
    val nextCursor: String = "",
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val initialLoaded: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
    val category: DrinkCategory? = null,
) {
    /**
     * An empty cursor, the default, means no further page.
     */
    val hasMore: Boolean get() = nextCursor.isNotEmpty()
    val initialLoading: Boolean get() = loading && !initialLoaded
    /**
     * True only after a first load with no error and none running, so no empty message shows
     * mid-load or on failure.
     */
    val isEmpty: Boolean get() = initialLoaded && posts.isEmpty() && error == null && !loading
}
