/*
 * Zero-argument callback that asks the history view model to refresh.
 */
package com.ralnevik.app.ui.history

private class HistoryRefreshCallback(private val viewModel: HistoryViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
