package com.ralnevik.app.ui.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.event.PostEvent
import com.ralnevik.app.domain.event.PostEvents
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.domain.repository.PostRepository
import com.ralnevik.app.ui.common.toUserMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 社区 Feed 聚合层。
 *
 * 分页基于 cursor：
 * - [refresh] 以空 cursor 重拉首页（pull-to-refresh）。
 * - [loadMore] 仅在 [FeedUiState.nextCursor] 非空且未在 loading 时触发。
 */
class FeedViewModel(
    private val postRepository: PostRepository,
    private val postEvents: PostEvents,
) : ViewModel() {

    // 暂存列表滚动位置（index + offset），供界面重新进入时恢复。
    var scrollIndex: Int = 0
        private set
    var scrollOffset: Int = 0
        private set
    fun saveScroll(index: Int, offset: Int) {
        scrollIndex = index; scrollOffset = offset
    }

    private val _uiState = MutableStateFlow(FeedUiState())
    val uiState: StateFlow<FeedUiState> = _uiState.asStateFlow()
    // 当前请求；切换类目时取消，避免旧类目的页面落到新类目下。
    private var loadJob: Job? = null

    init {
        // 事件总线订阅：like/comment/delete 事件即时回写本地 posts。
        viewModelScope.launch {
            // Events for posts not in the list change nothing. A null field in an Engagement event
            // keeps the post's current value.
            postEvents.events.collect { ev ->
                when (ev) {
                    is PostEvent.Deleted -> _uiState.update { st ->
                        st.copy(posts = st.posts.filterNot { it.id == ev.postId })
                    }
                    is PostEvent.Engagement -> _uiState.update { st ->
                        st.copy(posts = st.posts.map { p ->
                            if (p.id == ev.postId) p.copy(
                                likeCount = ev.likeCount ?: p.likeCount,
                                commentCount = ev.commentCount ?: p.commentCount,
                                liked = ev.liked ?: p.liked,
                            ) else p
                        })
                    }
                }
            }
        }
        refresh()
    }

    fun refresh() = load(reset = true)

    /** 切换类目：重置列表 + cursor + 滚动；走同一条 load(reset) 路径。 */
    fun onCategoryChange(category: DrinkCategory?) {
        if (category == _uiState.value.category) return
        scrollIndex = 0; scrollOffset = 0
        loadJob?.cancel()
        _uiState.update {
            // Clearing posts and the cursor here stops the old category's items from showing until
            // the new first page arrives.
            it.copy(category = category, posts = emptyList(), nextCursor = "",
                loading = false, refreshing = false, initialLoaded = false, error = null, loadMoreError = null)
        }
        load(reset = true)
    }

    /**
     * @param force 用户主动点"重试"时强制触发（即便已有 loadMoreError）。
     */
    fun loadMore(force: Boolean = false) = load(reset = false, force = force)

    private fun load(reset: Boolean, force: Boolean = false) {
        // The cursor and category for the request come from this snapshot, taken before the
        // loading flags are set.
        val s = _uiState.value
        // Only one request runs at a time. A refresh or loadMore called while another request is
        // in flight is dropped, not queued (a category change cancels the running one first).
        if (s.loading || s.refreshing) return
        // An empty nextCursor marks the end. A reset ignores it and always starts from the first
        // page.
        if (!reset && s.nextCursor.isEmpty()) return           // 已到尾
        if (!reset && !force && s.loadMoreError != null) return // 报错后必须用户显式重试
        // 初次加载用 loading；刷新（已有数据）用 refreshing，
        // 同时清空 error / loadMoreError，允许刷新后重新尝试翻页。
        if (reset) {
            _uiState.update {
                if (it.initialLoaded) it.copy(refreshing = true, error = null, loadMoreError = null)
                else it.copy(loading = true, error = null, loadMoreError = null)
            }
        } else {
            _uiState.update { it.copy(loading = true, loadMoreError = null) }
        }
        loadJob = viewModelScope.launch {
            runCatching {
                postRepository.list(
                    cursor = if (reset) "" else s.nextCursor,
                    category = s.category,
                )
            }
                .onSuccess { page ->
                    _uiState.update {
                        // A reset replaces the list. A page from loadMore is appended as is, with
                        // no check for duplicate ids.
                        it.copy(
                            posts = if (reset) page.items else it.posts + page.items,
                            nextCursor = page.nextCursor,
                            loading = false,
                            refreshing = false,
                            initialLoaded = true,
                            error = null,
                            loadMoreError = null,
                        )
                    }
                }
                .onFailure { t ->
                    // A cancelled request (category switch) leaves the state to the new one.
                    if (t is CancellationException) throw t
                    // UI 一律走 toUserMessage，不直接展示原始异常信息。
                    val msg = t.toUserMessage()
                    _uiState.update {
                        // A failed reset still sets initialLoaded and keeps the current posts. The
                        // next refresh therefore shows refreshing rather than loading.
                        if (reset) it.copy(
                            loading = false,
                            refreshing = false,
                            initialLoaded = true,
                            error = msg,
                        ) else it.copy(
                            loading = false,
                            loadMoreError = msg,
                        )
                    }
                }
        }
    }

    /** 行内点赞：乐观更新本地列表，失败回滚。 */
    fun toggleLike(postId: Long) {
        // If the post is not in the list, nothing is sent.
        val target = _uiState.value.posts.firstOrNull { it.id == postId } ?: return
        val nextLiked = !target.liked
        // 乐观填充
        _uiState.update { st ->
            st.copy(posts = st.posts.map { if (it.id == postId) patchLike(it, nextLiked) else it })
        }
        viewModelScope.launch {
            val r = runCatching {
                if (nextLiked) postRepository.like(postId) else postRepository.unlike(postId)
            }
            // Like the other screens, a successful toggle is broadcast with the post's current
            // local values, so open screens showing the same post follow it.
            if (r.isSuccess) {
                _uiState.value.posts.firstOrNull { it.id == postId }?.let { p ->
                    postEvents.emit(PostEvent.Engagement(postId, liked = p.liked, likeCount = p.likeCount))
                }
            }
            // This undoes the optimistic change by restoring the values from before it, unless a
            // later toggle has changed the post since. Example: 5 likes, not liked → shown as 6,
            // liked → on failure back to 5, not liked.
            if (r.isFailure) {
                // 回滚：恢复点赞前的状态
                _uiState.update { st ->
                    st.copy(posts = st.posts.map {
                        if (it.id == postId && it.liked == nextLiked) it.copy(liked = target.liked, likeCount = target.likeCount) else it
                    })
                }
            }
        }
    }

    /** 按 liked 设置点赞状态，并将 likeCount 加减 1（不低于 0）。 */
    private fun patchLike(post: Post, liked: Boolean): Post =
        post.copy(
            likeCount = (post.likeCount + if (liked) 1 else -1).coerceAtLeast(0),
            liked = liked,
        )

    /** 本地在列表头部插入一条，无需完整 refetch。 */
    fun prepend(post: Post) {
        // The cursor is unchanged, so later pages still continue from the last fetched page.
        _uiState.update { it.copy(posts = listOf(post) + it.posts) }
    }
}
