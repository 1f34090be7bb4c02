/*
 * Holds one author's posts as a paged list, along with a saved scroll position, and exposes them
 * as a state flow. Every load goes through one private path. That path either replaces the list
 * starting from an empty cursor or appends the next page, and the loading and refreshing flags
 * guard it. A shared post-event stream removes deleted posts and patches engagement values in
 * place. Likes are toggled optimistically and, once the request succeeds, are re-emitted on that
 * same stream.
 */
package com.ralnevik.app.ui.post

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.event.PostEvent
import com.ralnevik.app.domain.event.PostEvents
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.domain.repository.PostRepository
import com.ralnevik.app.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MyPostsViewModel(
    private val postRepository: PostRepository,
    private val authorId: Long,
    private val postEvents: PostEvents,
) : ViewModel() {
    /**
     * Changed only through saveScroll, so the position lasts as long as this ViewModel does.
     */
    var scrollIndex: Int = 0
        private set
    var scrollOffset: Int = 0
        private set

    private val _uiState = MutableStateFlow(MyPostsUiState())
    val uiState: StateFlow<MyPostsUiState> = _uiState.asStateFlow()

    init {
        viewModelScope.launch {
            // This collector is launched before the first refresh and runs for the lifetime of
            // viewModelScope.
            postEvents.events.collect { event ->
                when (event) {
                    is PostEvent.Deleted -> _uiState.update { state ->
                        state.copy(posts = state.posts.filterNot { it.id == event.postId })
                    }
                    is PostEvent.Engagement -> _uiState.update { state ->
                        state.copy(posts = state.posts.map { post ->
                            if (post.id == event.postId) {
                                // A null event field keeps the post's value. For example, an event
                                // carrying only likeCount = 5 leaves commentCount and liked
                                // unchanged.
                                post.copy(
                                    likeCount = event.likeCount ?: post.likeCount,
                                    commentCount = event.commentCount ?: post.commentCount,
                                    liked = event.liked ?: post.liked,
                                )
                            } else {
                                post
                            }
                        })
                    }
                }
            }
        }
        refresh()
    }

    fun saveScroll(index: Int, offset: Int) { scrollIndex = index; scrollOffset = offset }

    fun refresh() = load(reset = true, force = false)

    fun loadMore(force: Boolean = false) = load(reset = false, force = force)

    private fun load(reset: Boolean, force: Boolean) {
        val current = _uiState.value
        // Only one request runs at a time. An append stops once the cursor is empty, and after an
        // append error only a forced loadMore retries.
        if (current.loading || current.refreshing) return
        if (!reset && current.nextCursor.isEmpty()) return
        if (!reset && !force && current.loadMoreError != null) return

        _uiState.update {
            if (reset) {
                // Once the list has loaded, a reset sets refreshing instead of loading, so the
                // current posts stay in state.
                if (it.initialLoaded) it.copy(refreshing = true, error = null, loadMoreError = null)
                else it.copy(loading = true, error = null, loadMoreError = null)
            } else {
                it.copy(loading = true, loadMoreError = null)
            }
        }
        viewModelScope.launch {
            // The value of current is read before launching, so an append uses the cursor present
            // when the call was made.
            val result = runCatching {
                postRepository.list(
                    cursor = if (reset) "" else current.nextCursor,
                    authorId = authorId,
                )
            }
            result.onSuccess { page ->
                _uiState.update { state ->
                    state.copy(
                        posts = if (reset) page.items else state.posts + page.items,
                        nextCursor = page.nextCursor,
                        loading = false,
                        refreshing = false,
                        initialLoaded = true,
                        error = null,
                        loadMoreError = null,
                    )
                }
            }
            result.onFailure { error ->
                val message = error.toUserMessage()
                _uiState.update {
                    // A failed reset still sets initialLoaded and keeps the existing posts, so
                    // later resets use refreshing.
                    if (reset) it.copy(loading = false, refreshing = false, initialLoaded = true, error = message)
                    else it.copy(loading = false, loadMoreError = message)
                }
            }
        }
    }

    fun toggleLike(postId: Long) {
        val post = _uiState.value.posts.firstOrNull { it.id == postId } ?: return
        // The target is computed from the state at the moment of the tap.
        val target = !post.liked
        // Optimistic update; reverted if the request fails.
        _uiState.update { state -> state.copy(posts = state.posts.map { if (it.id == postId) it.patchLike(target) else it }) }
        viewModelScope.launch {
            val r = runCatching { if (target) postRepository.like(postId) else postRepository.unlike(postId) }
            r.onSuccess {
                // This emits the post's current values from state, not from the repository result,
                // so it can reflect later optimistic changes.
                _uiState.value.posts.firstOrNull { it.id == postId }?.let { post ->
                    postEvents.emit(PostEvent.Engagement(postId = postId, liked = post.liked, likeCount = post.likeCount))
                }
            }
            r.onFailure {
                // Reverts to the values from before the toggle, unless a later toggle changed it.
                _uiState.update { state ->
                    state.copy(posts = state.posts.map {
                        // The revert applies only while liked still equals target. It restores
                        // values from the post captured before the toggle.
                        if (it.id == postId && it.liked == target) it.copy(liked = post.liked, likeCount = post.likeCount) else it
                    })
                }
            }
        }
    }

    /**
     * The count is clamped at zero. For example, unliking a post with likeCount 0 leaves it at 0.
     */
    private fun Post.patchLike(liked: Boolean) = copy(
        liked = liked,
        likeCount = (likeCount + if (liked) 1 else -1).coerceAtLeast(0),
    )
}
