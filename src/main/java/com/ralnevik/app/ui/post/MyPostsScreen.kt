/*
 * Shows the current user's own posts as a paged list with pull-to-refresh, driven entirely by the
 * UI state flow of MyPostsViewModel. Two effects feed the view model: one writes back the scroll
 * position on every change, the other calls loadMore as the last visible row nears the end. Which
 * body is shown (spinner, full-page error, empty placeholder or list) depends on the order of
 * checks in the when block. Refresh, retry and like actions all go straight back to the view
 * model.
 */
package com.ralnevik.app.ui.post

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.ui.component.ErrorState
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.PostCard
import com.ralnevik.app.ui.component.RefreshableState

/**
 * 「我的帖子」页。
 *
 * - 滚动位置保存在 [MyPostsViewModel]，回到本页时恢复；
 * - 滚动到接近列表底部时自动加载下一页；
 * - 复用共享的 [PostCard]，点赞/取消赞交给 [MyPostsViewModel.toggleLike]。
 */
@Composable
fun MyPostsScreen(
    onBack: () -> Unit,
    onOpenPost: (Long) -> Unit,
    viewModel: MyPostsViewModel,
    modifier: Modifier = Modifier,
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen stops reacting to
    // state updates in the background.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // The saved index and offset are only used as initial values; later changes to
    // viewModel.scrollIndex do not move an existing list.
    val listState = rememberLazyListState(viewModel.scrollIndex, viewModel.scrollOffset)
    // 把滚动位置持久化到 ViewModel
    LaunchedEffect(listState) {
        // Pairing both values means any small scroll emits, and snapshotFlow drops consecutive
        // equal pairs, so saveScroll runs only on real movement.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (i, o) -> viewModel.saveScroll(i, o) }
    }
    // 接近底部 3 条即预取下一页
    val hasMore = state.hasMore
    // Keying on hasMore restarts the effect, so the current position is checked again as soon as
    // more pages become available, even without further scrolling.
    LaunchedEffect(listState, hasMore) {
        // With nothing laid out the index falls back to 0, which the total > 0 check below keeps
        // from triggering a load.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { idx ->
                val total = listState.layoutInfo.totalItemsCount
                // Example: with 20 rows, index 17 or above triggers loadMore. The total includes
                // the trailing loading and error rows, not just posts.
                if (state.hasMore && total > 0 && idx >= total - 3) {
                    viewModel.loadMore()
                }
            }
    }
    Column(modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        MojitoTopBar(title = "我的帖子", onBack = onBack)
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Order matters: the initial spinner wins, a full-page error needs an empty list, and
            // a list with an error keeps showing its posts.
            when {
                state.initialLoading ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
                    }
                state.posts.isEmpty() && state.error != null ->
                    RefreshableState {
                        // The branch condition has just checked that error is non-null.
                        ErrorState(message = state.error!!, onRetry = viewModel::refresh)
                    }
                state.isEmpty ->
                    RefreshableState { EmptyState() }
                else ->
                    Column(Modifier.fillMaxSize()) {
                        // An error while posts are present shows a retry row above the list
                        // instead of replacing it.
                        state.error?.let {
                            InlineErrorRow(
                                message = it,
                                onRetry = viewModel::refresh,
                                modifier = Modifier.padding(bottom = 8.dp),
                            )
                        }
                        // weight(1f) gives the list only the height left below the optional error
                        // row.
                        LazyColumn(
                            state = listState,
                            contentPadding = PaddingValues(bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(0.dp),
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                        ) {
                            // Keying by id keeps item identity across pages and refreshes.
                            // LazyColumn throws if two posts share an id.
                            items(state.posts, key = { it.id }) { post ->
                                val onOpen = remember(post.id, onOpenPost) { { onOpenPost(post.id) } }
                                val onLike = remember(post.id, viewModel) { { viewModel.toggleLike(post.id) } }
                                PostCard(post = post, onClick = onOpen, onToggleLike = onLike)
                                // A 1dp divider follows every post, including the last one.
                                Box(Modifier.fillMaxWidth().height(1.dp).background(Hairline))
                            }
                            // 正在加载下一页时在列表末尾显示加载项
                            if (state.loading) item(content = MyPostsSlotContent.loadingItem)
                            // 翻页失败 → 行内错误可手动重试
                            if (state.loadMoreError != null) {
                                item {
                                    // A manual retry passes force = true, unlike the automatic
                                    // loadMore from scrolling.
                                    InlineErrorRow(
                                        message = state.loadMoreError!!,
                                        onRetry = { viewModel.loadMore(force = true) },
                                        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
                                    )
                                }
                            }
                        }
                    }
            }
        }
    }
}

/**
 * Centered placeholder with a headline and a hint line, used inside RefreshableState when the list
 * has no posts.
 */
@Composable
internal fun EmptyState() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("还没有发过帖子", color = TextMuted, style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(8.dp))
            Text("去「动态」发一条，和同好聊聊这杯酒", color = TextMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
