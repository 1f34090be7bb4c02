package com.ralnevik.app.ui.post

import com.ralnevik.app.domain.model.Post

/** UI state for the user's own posts. */
data class MyPostsUiState(
    val posts: List<Post> = emptyList(),
    val nextCursor: String = "",
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val initialLoaded: Boolean = false,
    val error: String? = null,
    val loadMoreError: String? = null,
) {
    // An empty cursor means there are no further pages.
    val hasMore: Boolean get() = nextCursor.isNotEmpty()
    /**
     * True only during the first load; later loads after initialLoaded are refreshes or pagination
     * and must not show the full-screen loader.
     */
    val initialLoading: Boolean get() = loading && !initialLoaded
    /**
     * Empty is shown only after a finished first load with no error, so failures and in-flight
     * loads never show the empty view.
     */
    val isEmpty: Boolean get() = initialLoaded && posts.isEmpty() && error == null && !loading
}
