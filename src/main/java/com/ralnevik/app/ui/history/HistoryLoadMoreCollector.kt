package com.ralnevik.app.ui.history

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class HistoryLoadMoreCollector(
    private val listState: LazyListState,
    private val viewModel: HistoryViewModel,
    private val state: State<HistoryUiState>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val total = listState.layoutInfo.totalItemsCount
        // Load the next page once the visible index is within 3 items of the end
        val needsMore = state.value.hasMore && total > 0 && value >= total - 3
        // May fire on every emission near the end, so loadMore is called repeatedly.
        if (needsMore) viewModel.loadMore()
    }
}
