/*
 * Zero-argument callback that clears the history view model's filters when invoked.
 */
package com.ralnevik.app.ui.history

private class HistoryClearFiltersCallback(private val viewModel: HistoryViewModel) : () -> Unit {
    override fun invoke() = viewModel.clearFilters()
}
