/*
 * Shows a paged, searchable list of drink records with start and end date filters and
 * pull-to-refresh, all driven by HistoryViewModel. State flows one way: uiState is collected with
 * lifecycle awareness, rendered by HistoryScreen and FilterBar, and every user action goes back as
 * a view-model call. The scroll position is kept in the view model: it is read once to seed the
 * list state and written back through saveScroll on every change, so it survives a trip to the
 * detail screen. Three effects watch the list. One saves the scroll position, one loads more
 * records when the last visible item reaches the end of the records, and one jumps to the top
 * after a filter change. Whether each date dialog is open is held in local saveable flags.
 */
package com.ralnevik.app.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.PillCorner
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.ui.component.DayPickerDialog
import com.ralnevik.app.ui.component.ErrorState
import com.ralnevik.app.ui.component.FilterPill
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.component.MojitoTextField
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.RecordCard
import com.ralnevik.app.ui.component.RefreshableState
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Months and days are not zero-padded, so 5 March formats as "3 月 5 日".
 */
private val ShortDate = DateTimeFormatter.ofPattern("M 月 d 日", Locale.CHINA)

/** 历史记录：分页 + 搜索 + 起止日期筛选 + 下拉刷新。 */
@Composable
fun HistoryScreen(
    onOpenDetail: (Long) -> Unit,
    viewModel: HistoryViewModel,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // These values only seed the state on first composition; later changes to scrollIndex or
    // scrollOffset do not move the list.
    val listState = rememberLazyListState(viewModel.scrollIndex, viewModel.scrollOffset)
    // rememberSaveable keeps an open dialog open across configuration changes.
    var showFromPicker by rememberSaveable { mutableStateOf(false) }
    var showToPicker by rememberSaveable { mutableStateOf(false) }

    // 持续记录滚动位置，重建时恢复
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the index/offset pair changes, so saveScroll runs once per
        // actual scroll change rather than on every frame.
        snapshotFlow { listState.firstVisibleItemIndex to listState.firstVisibleItemScrollOffset }
            .collect { (index, offset) -> viewModel.saveScroll(index, offset) }
    }
    // 触底自动加载更多
    LaunchedEffect(listState, state.hasMore) {
        // Keying on hasMore restarts this effect when it flips. Because state is a delegated
        // property, the check inside collect always reads the current value.
        snapshotFlow {
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()
            // An empty list gives 0, and lastIndex is then -1. The check passes, so loadMore is
            // called whenever hasMore is true.
            last?.index ?: 0
        }.collect { last ->
            if (state.hasMore && last >= state.records.lastIndex) {
                // With 20 records, lastIndex is 19, and this fires once item 19 or a trailing
                // loading or error row is the last one visible. It does not fire again while that
                // index stays the same, which is why retry has to call loadMore itself.
                viewModel.loadMore()
            }
        }
    }
    // 筛选变化时回到顶部
    val shownFilterVersion = remember { state.filterVersion }
    // shownFilterVersion is never updated. If the screen opened with version 3, then versions 4, 5
    // and so on each scroll to the top, while the first run at version 3 keeps the restored
    // position.
    LaunchedEffect(state.filterVersion) {
        // Only a filter change made while this screen is shown scrolls; the version it entered
        // with keeps the restored scroll position, also on returning from a detail.
        if (state.filterVersion > shownFilterVersion) listState.scrollToItem(0)
    }

    // The 24dp horizontal padding applies to the top bar, the filters and the list alike.
    Column(modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        MojitoTopBar(title = "历史")
        FilterBar(
            state = state,
            onQueryChange = viewModel::onQueryChange,
            onPickFrom = { showFromPicker = true },
            onPickTo = { showToPicker = true },
            onClear = viewModel::clearFilters,
        )
        Spacer(Modifier.height(10.dp))
        // Every content state sits inside the refresh box, so loading, empty and error screens can
        // also be pulled to refresh.
        PullToRefreshBox(
            isRefreshing = state.refreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // Order matters here. A refresh with no records shows a spinner, not the empty state.
            // An error with no records shows the error before isEmpty can show "no records".
            // Errors that arrive while records exist fall through to the list with an inline row.
            when {
                state.initialLoading -> LoadingState()
                state.refreshing && state.records.isEmpty() -> LoadingState()
                // 列表为空且有错误：可下拉刷新的错误态（带重试）
                state.records.isEmpty() && state.error != null ->
                    RefreshableState { ErrorState(state.error!!, onRetry = viewModel::refresh) }
                // filtered selects between "no match" wording with a clear button and the
                // first-use wording.
                state.isEmpty -> RefreshableState {
                    EmptyState(filtered = state.hasFilters, onClear = viewModel::clearFilters)
                }
                else -> Column(Modifier.fillMaxSize()) {
                    // A load error that arrives while records are already shown stays above the
                    // list, and the records remain visible.
                    state.error?.let {
                        InlineErrorRow(it, onRetry = viewModel::refresh, modifier = Modifier.padding(bottom = 8.dp))
                    }
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(0.dp),
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        // Keys must be unique, because LazyColumn throws on a duplicate id. Stable
                        // keys keep the scroll anchored when later pages are appended.
                        items(state.records, key = { it.id }) { record ->
                            RecordRow(record, onClick = { onOpenDetail(record.id) })
                        }
                        // These trailing items come after the last record index, so scrolling onto
                        // them still satisfies the load-more check.
                        if (state.loading) {
                            item { LoadingMoreRow() }
                        }
                        // 追加加载失败：列表底部就地提示 + 重试
                        if (state.loadMoreError != null) {
                            // Retry passes force = true, separating a user tap from the automatic
                            // bottom-of-list trigger.
                            item {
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

    // The dialogs are drawn outside the column so they overlay the screen. Confirming applies the
    // date and then closes; dismissing leaves the filter unchanged. A null initialDate means no
    // date has been set.
    if (showFromPicker) {
        DayPickerDialog(
            initialDate = state.fromDate,
            onDismiss = { showFromPicker = false },
            onConfirm = { date ->
                viewModel.onFromDateChange(date)
                showFromPicker = false
            },
        )
    }
    if (showToPicker) {
        DayPickerDialog(
            initialDate = state.toDate,
            onDismiss = { showToPicker = false },
            onConfirm = { date ->
                viewModel.onToDateChange(date)
                showToPicker = false
            },
        )
    }
}

/**
 * Each date pill shows its formatted date, or a placeholder while unset, and is marked active only
 * when set. The clear link appears only when hasFilters is true.
 */
@Composable
private fun FilterBar(
    state: HistoryUiState,
    onQueryChange: (String) -> Unit,
    onPickFrom: () -> Unit,
    onPickTo: () -> Unit,
    onClear: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        MojitoTextField(
            value = state.query,
            onValueChange = onQueryChange,
            label = "搜索",
            placeholder = "酒名 / 地点 / 备注",
            testTag = "history_search",
        )
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            FilterPill(
                label = state.fromDate?.format(ShortDate) ?: "开始日期",
                active = state.fromDate != null,
                onClick = onPickFrom,
            )
            Text(
                "至",
                color = TextMuted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
            FilterPill(
                label = state.toDate?.format(ShortDate) ?: "结束日期",
                active = state.toDate != null,
                onClick = onPickTo,
            )
            // The weighted spacer takes the leftover width and pushes the clear link to the row's
            // end.
            Spacer(Modifier.weight(1f))
            if (state.hasFilters) {
                Text(
                    "清除筛选",
                    color = Gold,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onClear)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * A clear button is offered only in the filtered case, because without filters there is nothing to
 * reset.
 */
@Composable
private fun EmptyState(filtered: Boolean, onClear: () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                if (filtered) "没有匹配的记录" else "还没有任何记录",
                style = MaterialTheme.typography.headlineMedium,
                color = TextMuted,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                if (filtered) "换个关键词或日期范围试试" else "去首页点「开始记录」，留下第一杯",
                style = MaterialTheme.typography.bodyMedium,
                color = TextMuted,
            )
            if (filtered) {
                Spacer(Modifier.height(14.dp))
                Text(
                    "清除筛选",
                    color = Gold,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .clip(PillCorner)
                        .background(Gold.copy(alpha = 0.14f))
                        .clickable(onClick = onClear)
                        .padding(horizontal = 18.dp, vertical = 10.dp),
                )
            }
        }
    }
}

@Composable
private fun LoadingState() {
    // Fills and centres in whatever space the refresh box gives it; used for the first load and
    // for a refresh with no records.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Gold, strokeWidth = 2.dp)
    }
}

@Composable
private fun RecordRow(record: DrinkRecord, onClick: () -> Unit) {
    // spacedBy(0.dp) leaves no gap between rows, so this 1dp hairline is the only divider between
    // cards.
    Column(Modifier.fillMaxWidth()) {
        RecordCard(
            record = record,
            onClick = onClick,
        )
        Box(Modifier.fillMaxWidth().height(1.dp).background(Hairline))
    }
}

/** 续页加载中：列表底部的小转圈。 */
@Composable
private fun LoadingMoreRow() {
    Box(Modifier.fillMaxWidth().padding(vertical = 16.dp), contentAlignment = Alignment.Center) {
        // Fixed at 22dp, so it reads as a small footer spinner rather than the full-screen one.
        CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Gold, strokeWidth = 2.dp)
    }
}
