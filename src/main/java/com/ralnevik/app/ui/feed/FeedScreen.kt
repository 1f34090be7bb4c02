/*
 * Shows the post feed from the view model's uiState, filtered by drink category, as a paged list
 * with pull-to-refresh. The scroll position is written back to the view model on every change and
 * read again when a list state is created, so it is restored when the screen returns. A second
 * effect watches the last visible row and asks for the next page when it comes within three rows
 * of the end. A chain of cases picks between a spinner, a full-screen error, an empty message, or
 * the list with inline error and loading rows.
 */
package com.ralnevik.app.ui.feed

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.ui.component.ErrorState
import com.ralnevik.app.ui.component.FilterPill
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.PostCard
import com.ralnevik.app.ui.component.RefreshableState

@Composable
fun FeedScreen(
    onCompose: () -> Unit,
    onOpenPost: (Long) -> Unit,
    onOpenAuthor: (Long) -> Unit,
    onToggleLike: (Long) -> Unit,
    viewModel: FeedViewModel,
    modifier: Modifier = Modifier,
) {
    // The flow is collected only while the lifecycle is at least STARTED, so the screen stops
    // reading state in the background.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // The initial index and offset are read when the state is remembered, once per category: a
    // category switch (which resets the saved values) starts a new list state at the top.
    val listState = key(uiState.category) { rememberLazyListState(viewModel.scrollIndex, viewModel.scrollOffset) }
    // 记住滚动位置
    LaunchedEffect(listState) {
        // Every scroll change is pushed to the view model so the position survives leaving and
        // re-entering the screen. The list state above is seeded from the same saved values.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) -> viewModel.saveScroll(index, offset) }
    }

    // 滚动到底自动加载下一页
    LaunchedEffect(listState, uiState.hasMore) {
        // snapshotFlow emits only when this index changes, not on every pixel of scroll. It falls
        // back to 0 when nothing is laid out.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }
            .collect { lastVisible ->
                val total = listState.layoutInfo.totalItemsCount
                // For example, with total = 20 the call fires once lastVisible reaches 17. The
                // total includes the footer loading and error rows. The effect restarts when
                // hasMore changes, so a new page of results re-arms the check.
                if (uiState.hasMore && total > 0 && lastVisible >= total - 3) viewModel.loadMore()
            }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 24.dp),
    ) {
        // The trailing text is the only compose entry point on this screen and calls onCompose.
        MojitoTopBar(
            title = "动态",
            trailing = {
                Text(
                    "发帖",
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onCompose)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Gold,
                    style = MaterialTheme.typography.bodyLarge,
                )
            },
        )
        // A new category changes the key used for listState above, so the list is rebuilt from the
        // saved values that the view model resets.
        CategoryFilter(
            selected = uiState.category,
            onSelect = viewModel::onCategoryChange,
        )

        // The pull gesture calls refresh, and the indicator follows uiState.refreshing rather than
        // local state.
        PullToRefreshBox(
            isRefreshing = uiState.refreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The order of the cases matters. initialLoading wins over everything, and an error
            // hides the list only when there are no posts to show.
            when {
                uiState.initialLoading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                    CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
                }
                uiState.posts.isEmpty() && uiState.error != null -> RefreshableState {
                    // The `!!` depends on the non-null check in the condition of this same case.
                    ErrorState(uiState.error!!, viewModel::refresh)
                }
                uiState.isEmpty -> RefreshableState { EmptyState(uiState.category) }
                else -> Column(Modifier.fillMaxSize()) {
                    // When posts are already loaded, an error is shown as a retry row above them
                    // instead of replacing the list.
                    uiState.error?.let {
                        InlineErrorRow(
                            message = it,
                            onRetry = viewModel::refresh,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                    }
                    // weight(1f) gives the list the height left under the optional error row.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(0.dp),
                    ) {
                        // Using post ids as keys keeps each card's item state tied to its post
                        // when pages are added or the list refreshes. LazyColumn requires these
                        // keys to be unique.
                        items(uiState.posts, key = { it.id }) { post ->
                            PostCard(
                                post = post,
                                onClick = { onOpenPost(post.id) },
                                onToggleLike = { onToggleLike(post.id) },
                                onOpenAuthor = onOpenAuthor,
                            )
                            // A one-pixel divider follows every post, including the last.
                            Box(
                                Modifier.fillMaxWidth().height(1.dp).background(Hairline),
                            )
                        }
                        // This footer row is added only while a page is loading and counts toward
                        // totalItemsCount in the threshold check.
                        if (uiState.loading) {
                            item {
                                Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), Alignment.Center) {
                                    CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
                                }
                            }
                        }
                        uiState.loadMoreError?.let { err ->
                            item {
                                InlineErrorRow(
                                    message = err,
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
 * Shows one pill for "all" and one for each category, in a row that scrolls horizontally when the
 * pills overflow. The selected pill is the one whose value equals `selected`.
 */
@Composable
private fun CategoryFilter(selected: DrinkCategory?, onSelect: (DrinkCategory?) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null category means no filter and is the value passed for "all".
        FilterPill("全部", selected == null, { onSelect(null) })
        // The pills follow the declaration order of DrinkCategory.
        DrinkCategory.entries.forEach { cat ->
            FilterPill(cat.label, selected == cat, { onSelect(cat) })
        }
    }
}

/**
 * Shows centered muted text whose wording depends on whether a category filter is active. With no
 * filter it points to the compose action; with a filter it suggests switching category.
 */
@Composable
private fun EmptyState(category: DrinkCategory?) {
    Box(Modifier.fillMaxSize(), Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = if (category == null) "还没有人发帖" else "这个分类下还没有内容",
                color = TextMuted,
                style = MaterialTheme.typography.headlineMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                text = if (category == null) "点右上角「发帖」，聊一杯你喜欢的酒"
                else "换个分类看看，或者发第一条",
                color = TextMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
