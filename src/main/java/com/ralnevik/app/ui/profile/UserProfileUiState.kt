/*
 * Immutable snapshot of a public profile page, holding the profile, a list of posts with
 * cursor-based paging, and drink records, each with its own loading and error fields.
 */
package com.ralnevik.app.ui.profile

import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.domain.model.PublicProfile

/**
 * loadingProfile defaults to true, so a fresh state already counts as loading the profile.
 */
data class UserProfileUiState(
    val profile: PublicProfile? = null,
    val loadingProfile: Boolean = true,
    val profileError: String? = null,
    val posts: List<Post> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val initialLoaded: Boolean = false,
    val nextCursor: String = "",
    val error: String? = null,
    val loadMoreError: String? = null,
    val records: List<DrinkRecord> = emptyList(),
    val recordsLoaded: Boolean = false,
) {
    /**
     * An empty cursor means no further page, so the default state reports hasMore as false.
     */
    val hasMore: Boolean get() = nextCursor.isNotEmpty()
}
