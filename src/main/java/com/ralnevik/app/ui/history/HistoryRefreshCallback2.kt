package com.ralnevik.app.ui.history

/**
 * Same behaviour as HistoryRefreshCallback, calling refresh on each invocation.
 */
private class HistoryRefreshCallback2(private val viewModel: HistoryViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
