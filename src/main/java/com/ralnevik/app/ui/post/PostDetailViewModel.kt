/*
 * Holds the detail screen state for one post in a single StateFlow and fills it from the
 * repository: the post, cursor-paged comments, likes, new comments and deletions. Each action
 * first updates the state or marks work in progress, then runs the repository call in
 * viewModelScope and writes back either the result or a user message. Comments the viewer posts
 * wait in pendingComments until no next cursor remains, and then mergeComments sorts them in with
 * the loaded ones. Successful likes, comment changes and post deletion are emitted on postEvents.
 */
package com.ralnevik.app.ui.post

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.event.PostEvent
import com.ralnevik.app.domain.event.PostEvents
import com.ralnevik.app.domain.model.Comment
import com.ralnevik.app.domain.repository.PostRepository
import com.ralnevik.app.ui.common.toUserMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * postId and currentUserId stay fixed for the life of the instance. currentUserId is used only for
 * the ownership checks in canDelete and canDeleteComment.
 */
class PostDetailViewModel(
    private val postRepository: PostRepository,
    private val postId: Long,
    private val currentUserId: Long,
    private val postEvents: PostEvents
) : ViewModel() {

    /**
     * Every change goes through update on this flow, so each step builds on the latest state, not
     * on a snapshot.
     */
    private val _uiState = MutableStateFlow(PostDetailUiState())
    val uiState: StateFlow<PostDetailUiState> = _uiState.asStateFlow()

    /**
     * Recomputed on each read. It is false while no post is loaded, because a null author id never
     * equals a Long.
     */
    val canDelete: Boolean get() = _uiState.value.post?.author?.id == currentUserId

    init {
        // Loading starts when the instance is created, so no caller has to trigger the first
        // fetch.
        load()
    }

    /**
     * Refresh the post and the first comments page. Comments the viewer has
     * posted stay pending until the last comments page has been loaded.
     */
    fun load() {
        // loading is true only when no post is shown yet, so a refresh keeps the old post on
        // screen. Both error fields are cleared before the new requests run.
        _uiState.update { it.copy(loading = it.post == null, commentsError = null, error = null) }
        viewModelScope.launch {
            // Both requests start together and each failure is caught separately, so one failing
            // still lets the other result through. A comments failure goes to commentsError and a
            // post failure to error.
            val post = async { runCatching { postRepository.get(postId) } }
            val comments = async { runCatching { postRepository.comments(postId) } }
            // Awaiting the post first does not delay the comments request, which is already
            // running.
            val loadedPost = post.await()
            val loadedComments = comments.await()
            _uiState.update { current ->
                val commentsPage = loadedComments.getOrNull()
                val merged = if (commentsPage != null) {
                    mergeComments(
                        loaded = commentsPage.items,
                        pending = current.pendingComments,
                        nextCursor = commentsPage.nextCursor
                    )
                } else {
                    // When the comments request fails, the loaded and pending lists stay as they
                    // were.
                    current.comments to current.pendingComments
                }
                // A failed post request keeps the last good post and sets error. For example, a
                // refresh that fails still shows the previous post along with the message.
                current.copy(
                    post = loadedPost.getOrNull() ?: current.post,
                    comments = merged.first,
                    pendingComments = merged.second,
                    nextCursor = if (commentsPage != null) commentsPage.nextCursor else current.nextCursor,
                    loading = false,
                    commentsError = loadedComments.exceptionOrNull()?.toUserMessage(),
                    error = loadedPost.exceptionOrNull()?.toUserMessage()
                )
            }
        }
    }

    /**
     * A null cursor means there is no further page, so the call returns without doing anything.
     */
    fun loadMoreComments() {
        val cursor = _uiState.value.nextCursor ?: return
        // This keeps two page requests for the same cursor from running at once.
        if (_uiState.value.loadingMore) return
        _uiState.update { it.copy(loadingMore = true, commentsError = null) }
        viewModelScope.launch {
            runCatching { postRepository.comments(postId, cursor) }
                .onSuccess { page ->
                    _uiState.update { current ->
                        val loaded = (current.comments + page.items).distinctBy { it.id }
                        // When page.nextCursor is null this was the last page, so the pending
                        // comments are merged in here.
                        val merged = mergeComments(loaded, current.pendingComments, page.nextCursor)
                        current.copy(
                            comments = merged.first,
                            pendingComments = merged.second,
                            nextCursor = page.nextCursor,
                            loadingMore = false
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(loadingMore = false, commentsError = error.toUserMessage())
                    }
                }
        }
    }

    fun toggleLike() {
        val post = _uiState.value.post ?: return
        // Optimistic toggle. With liked false and likeCount 4, the post becomes liked with 5.
        // coerceAtLeast keeps an unlike from a count of 0 at 0.
        val nowLiked = !post.liked
        _uiState.update {
            it.copy(
                post = post.copy(
                    liked = nowLiked,
                    likeCount = (post.likeCount + if (nowLiked) 1 else -1).coerceAtLeast(0)
                )
            )
        }
        viewModelScope.launch {
            // The request follows nowLiked as captured before launch, not whatever the state holds
            // when the coroutine runs.
            runCatching { if (nowLiked) postRepository.like(postId) else postRepository.unlike(postId) }
                .onSuccess {
                    // The event carries the post as it stands after success, which may already
                    // include a later toggle.
                    _uiState.value.post?.let { current ->
                        postEvents.emit(
                            PostEvent.Engagement(
                                postId = current.id,
                                liked = current.liked,
                                likeCount = current.likeCount
                            )
                        )
                    }
                }
                .onFailure {
                    // Roll back the optimistic update to the values from before it, unless a later
                    // toggle has changed the post since.
                    _uiState.update { state ->
                        state.copy(
                            post = state.post?.let {
                                // post is the snapshot taken before the optimistic change. If
                                // liked still equals nowLiked, no newer toggle has happened, so
                                // liked and likeCount return to their old values.
                                if (it.liked == nowLiked) it.copy(liked = post.liked, likeCount = post.likeCount) else it
                            }
                        )
                    }
                }
        }
    }

    /**
     * Input is capped at 500 characters, and any earlier error is cleared while the user types.
     */
    fun onCommentChange(value: String) =
        _uiState.update { it.copy(commentInput = value.take(500), error = null) }

    fun replyTo(comment: Comment) {
        _uiState.update { it.copy(replyingTo = comment, error = null) }
    }

    fun cancelReply() {
        _uiState.update { it.copy(replyingTo = null) }
    }

    fun submitComment() {
        val state = _uiState.value
        // The trimmed text is what gets sent. Input made only of whitespace returns without a
        // request.
        val content = state.commentInput.trim()
        if (content.isEmpty()) return
        // The commenting flag blocks a second submit while one is in flight.
        if (state.commenting) return

        // The reply target is captured before launch, so calling cancelReply during the request
        // does not change the parent that is sent.
        val replyTarget = state.replyingTo
        _uiState.update { it.copy(commenting = true, error = null) }
        viewModelScope.launch {
            runCatching {
                postRepository.addComment(
                    postId = postId,
                    content = content,
                    parentId = replyTarget?.id,
                    replyToUserId = replyTarget?.author?.id
                )
            }
                .onSuccess { result ->
                    _uiState.update { current ->
                        val pending = (current.pendingComments + result.comment).distinctBy { it.id }
                        // Using the current cursor decides where the new comment goes. With a null
                        // cursor it is sorted straight into comments. Otherwise it stays pending
                        // until the last page loads.
                        val merged = mergeComments(current.comments, pending, current.nextCursor)
                        // The server count is used when it is given. Otherwise the local count
                        // goes up by one, for example from 7 to 8.
                        val commentCount = result.commentCount
                            ?: ((current.post?.commentCount ?: 0) + 1)
                        // Input and reply target are cleared only on success. On failure the typed
                        // text stays so the user can retry.
                        current.copy(
                            post = current.post?.copy(commentCount = commentCount),
                            comments = merged.first,
                            pendingComments = merged.second,
                            commentInput = "",
                            commenting = false,
                            replyingTo = null
                        )
                    }
                    // The state is read after the update, so the event carries the new comment
                    // count.
                    _uiState.value.post?.let { current ->
                        postEvents.emit(
                            PostEvent.Engagement(
                                postId = current.id,
                                commentCount = current.commentCount
                            )
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(commenting = false, error = error.toUserMessage())
                    }
                }
        }
    }

    fun canDeleteComment(comment: Comment): Boolean = comment.author.id == currentUserId

    fun deleteComment(comment: Comment) {
        if (!canDeleteComment(comment)) return
        // The id set guards each comment separately, so different comments can be deleted at the
        // same time.
        if (_uiState.value.deletingCommentIds.contains(comment.id)) return
        _uiState.update {
            it.copy(
                deletingCommentIds = it.deletingCommentIds + comment.id,
                error = null
            )
        }
        viewModelScope.launch {
            runCatching { postRepository.deleteComment(comment.id) }
                .onSuccess {
                    // The comment is removed from both lists, because it may still be pending. The
                    // count drops by one and never goes below 0.
                    _uiState.update { state ->
                        state.copy(
                            post = state.post?.copy(
                                commentCount = (state.post.commentCount - 1).coerceAtLeast(0)
                            ),
                            comments = state.comments.filterNot { loaded -> loaded.id == comment.id },
                            pendingComments = state.pendingComments.filterNot { loaded -> loaded.id == comment.id },
                            deletingCommentIds = state.deletingCommentIds - comment.id
                        )
                    }
                    _uiState.value.post?.let { post ->
                        postEvents.emit(
                            PostEvent.Engagement(
                                postId = post.id,
                                commentCount = post.commentCount
                            )
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        it.copy(
                            deletingCommentIds = it.deletingCommentIds - comment.id,
                            error = error.toUserMessage()
                        )
                    }
                }
        }
    }

    /**
     * onDeleted runs only after the repository call succeeds and the Deleted event has been
     * emitted. On failure only error is set.
     */
    fun delete(onDeleted: () -> Unit) {
        viewModelScope.launch {
            runCatching { postRepository.delete(postId) }
                .onSuccess {
                    postEvents.emit(PostEvent.Deleted(postId))
                    onDeleted()
                }
                .onFailure { error ->
                    _uiState.update { it.copy(error = error.toUserMessage()) }
                }
        }
    }

    /**
     * Returns the list to show and the comments that should stay pending. Duplicates in the loaded
     * list are dropped by id first.
     */
    private fun mergeComments(
        loaded: List<Comment>,
        pending: List<Comment>,
        nextCursor: String?
    ): Pair<List<Comment>, List<Comment>> {
        val distinctLoaded = loaded.distinctBy { it.id }
        // More pages remain. Pending comments that the server already returned leave the pending
        // list, and the rest keep waiting.
        if (nextCursor != null) {
            val loadedIds = distinctLoaded.mapTo(HashSet()) { it.id }
            return distinctLoaded to pending.filterNot { it.id in loadedIds }
        }

        // On the last page the pending comments join the loaded ones,
        // ordered by creation time and then by id.
        val mergedAtEnd = (distinctLoaded + pending)
            .distinctBy { it.id }
            .sortedWith(compareBy<Comment> { it.createdAt }.thenBy { it.id })
        // Every pending comment now sits in the shown list, so none stay pending.
        return mergedAtEnd to emptyList()
    }
}
