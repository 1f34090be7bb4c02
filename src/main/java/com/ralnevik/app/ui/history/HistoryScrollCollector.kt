/*
 * Collector that forwards each emitted index and offset pair to the view model's saveScroll.
 */
package com.ralnevik.app.ui.history

import kotlinx.coroutines.flow.FlowCollector

private class HistoryScrollCollector(private val viewModel: HistoryViewModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (index, offset) = value
        viewModel.saveScroll(index, offset)
    }
}
