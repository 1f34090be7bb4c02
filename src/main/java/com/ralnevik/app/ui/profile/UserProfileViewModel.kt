/*
 * Runs a user's profile screen: it loads the profile, that user's shared records and a
 * cursor-paged list of their posts, and keeps the list in step with post events. The init block
 * starts collecting post events and then calls refresh. load first refuses to overlap a running
 * request and marks the state busy. It then fetches the list in one coroutine while, on reset
 * only, the profile and records are fetched concurrently, and folds all of them into a single
 * state update. toggleLike changes the post at once, then broadcasts the confirmed state or rolls
 * the change back.
 */
package com.ralnevik.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.event.PostEvent
import com.ralnevik.app.domain.event.PostEvents
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.domain.repository.PostRepository
import com.ralnevik.app.ui.common.toUserMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class UserProfileViewModel(
  private val postRepository: PostRepository,
  private val userId: Long,
  private val postEvents: PostEvents,
) : ViewModel() {

  /**
   * Single source of screen state; every change goes through update so concurrent coroutines don't
   * overwrite each other's fields.
   */
  private val _uiState = MutableStateFlow(UserProfileUiState())
  val uiState: StateFlow<UserProfileUiState> = _uiState.asStateFlow()

  // 保存列表滚动位置。
  var scrollIndex: Int = 0
    private set
  var scrollOffset: Int = 0
    private set

  fun saveScroll(index: Int, offset: Int) {
    scrollIndex = index
    scrollOffset = offset
  }

  init {
    viewModelScope.launch {
      // Collects for the ViewModel's whole lifetime, so deletions and engagement changes of a post
      // apply to this list too.
      postEvents.events.collect { event ->
        when (event) {
          is PostEvent.Deleted ->
            _uiState.update { state ->
              state.copy(posts = state.posts.filterNot { it.id == event.postId })
            }
          is PostEvent.Engagement ->
            _uiState.update { state ->
              state.copy(
                posts = state.posts.map { post ->
                  if (post.id == event.postId) {
                    // A null field in the event means "unchanged": an event with only likeCount =
                    // 7 leaves liked and commentCount as they are.
                    post.copy(
                      likeCount = event.likeCount ?: post.likeCount,
                      commentCount = event.commentCount ?: post.commentCount,
                      liked = event.liked ?: post.liked,
                    )
                  } else {
                    post
                  }
                },
              )
            }
        }
      }
    }
    refresh()
  }

  fun refresh() = load(reset = true)

  /**
   * [force] 为 true 时绕过"已有 loadMoreError 则跳过"守卫。
   */
  fun loadMore(force: Boolean = false) = load(reset = false, force = force)

  private fun load(reset: Boolean, force: Boolean = false) {
    val snapshot = _uiState.value
    // Only one request at a time; a refresh is also ignored while a page load is running.
    if (snapshot.loading || snapshot.refreshing) return
    // An empty nextCursor means there are no further pages.
    if (!reset && snapshot.nextCursor.isEmpty()) return
    // After a failed page, loadMore does nothing until it is called with force or a refresh clears
    // the error.
    if (!reset && !force && snapshot.loadMoreError != null) return

    if (reset) {
      _uiState.update {
        // The first load shows the full loading state; later refreshes use refreshing so the
        // existing list stays visible.
        if (it.initialLoaded) it.copy(refreshing = true, error = null, loadMoreError = null)
        else it.copy(loading = true, error = null, loadMoreError = null)
      }
    } else {
      _uiState.update { it.copy(loading = true, loadMoreError = null) }
    }

    viewModelScope.launch {
      // 资料 & TA 记录只在 reset 时拉取，与动态列表并发。
      val profileDeferred = if (reset) async { runCatching { postRepository.profile(userId) } } else null
      // Each async body catches its own exception, so a failed profile or records fetch completes
      // as a failure value instead of cancelling the list request.
      val recordsDeferred = if (reset) async { runCatching { postRepository.sharedRecords(userId) } } else null
      // reset starts from an empty cursor; paging uses the cursor captured before the request
      // started.
      val cursor = if (reset) "" else snapshot.nextCursor
      val listResult = runCatching { postRepository.list(cursor = cursor, authorId = userId) }

      listResult.fold(
        onSuccess = { page ->
          val profileResult = profileDeferred?.await()
          val profile = profileResult?.getOrNull()
          // 拉取记录失败时保留上一次缓存。
          val recordsPage = recordsDeferred?.await()?.getOrNull()
          _uiState.update { state ->
            state.copy(
              profile = profile ?: state.profile,
              loadingProfile = false,
              // 资料拉取失败时同样给出提示，而不是留下空白的头部。
              profileError = if (reset) profileResult?.exceptionOrNull()?.toUserMessage() else state.profileError,
              posts = if (reset) page.items else state.posts + page.items,
              loading = false,
              refreshing = false,
              initialLoaded = true,
              nextCursor = page.nextCursor,
              error = null,
              loadMoreError = null,
              records = if (reset) recordsPage?.items ?: state.records else state.records,
              recordsLoaded = if (reset) recordsPage != null || state.recordsLoaded else state.recordsLoaded,
            )
          }
        },
        onFailure = { throwable ->
          val msg = throwable.toUserMessage()
          if (reset) {
            // reset 失败时仍等待资料结果，并结束 profile 的加载态。
            val profile = profileDeferred?.await()?.getOrNull()
            // The list error message also stands in for the profile error when the profile could
            // not be fetched.
            _uiState.update {
              it.copy(
                profile = profile ?: it.profile,
                loadingProfile = false,
                // 拉不到资料时给出失败提示。
                profileError = if (profile == null) msg else null,
                loading = false,
                refreshing = false,
                initialLoaded = true,
                error = msg,
              )
            }
          } else {
            // Posts and cursor stay as they were; only the error is recorded, which blocks further
            // unforced loadMore calls.
            _uiState.update { it.copy(loading = false, loadMoreError = msg) }
          }
        },
      )
    }
  }

  fun toggleLike(postId: Long) {
    // An id that isn't in the current list is ignored.
    val current = _uiState.value.posts.firstOrNull { it.id == postId } ?: return
    val liked = !current.liked
    // The change shows at once, before the server answers.
    _uiState.update { state -> state.copy(posts = state.posts.map { if (it.id == postId) patchLike(it, liked) else it }) }
    viewModelScope.launch {
      val r = runCatching { if (liked) postRepository.like(id = postId) else postRepository.unlike(id = postId) }
      if (r.isSuccess) {
        // 回读 _uiState 当前值而非闭包内 current。
        val latest = _uiState.value.posts.firstOrNull { it.id == postId }
        // The broadcast carries the latest state, which later toggles may have changed since this
        // request started.
        if (latest != null) postEvents.emit(PostEvent.Engagement(postId, liked = latest.liked, likeCount = latest.likeCount))
      }
      if (r.isFailure) {
        // This undoes the change by restoring the values from before it, unless a later toggle
        // changed the post. For example, 5 liked becomes 6, and a failure brings it back to 5.
        _uiState.update { state ->
          state.copy(posts = state.posts.map {
            if (it.id == postId && it.liked == liked) it.copy(liked = current.liked, likeCount = current.likeCount) else it
          })
        }
      }
    }
  }

  /**
   * The count never drops below zero: unliking a post whose likeCount is 0 leaves it at 0.
   */
  private fun patchLike(post: Post, liked: Boolean): Post =
    post.copy(
      liked = liked,
      likeCount = (post.likeCount + if (liked) 1 else -1).coerceAtLeast(0),
    )
}
