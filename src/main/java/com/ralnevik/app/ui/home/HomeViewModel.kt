/*
 * Holds the home screen state in a StateFlow and fills it from two repositories, starting with a
 * refresh at construction. Each refresh launches three independent coroutines: daily stats,
 * background image and tip, which may finish in any order and each apply their own copy to the
 * latest state. Only the stats request clears the loading and refreshing flags and sets error.
 * Background and tip failures are dropped silently and keep the previous values.
 */
package com.ralnevik.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.repository.HomeRepository
import com.ralnevik.app.domain.repository.RecordRepository
import com.ralnevik.app.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(
    private val recordRepository: RecordRepository,
    private val homeRepository: HomeRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        val current = _uiState.value
        // A refresh call is ignored while one is in flight. The flags are cleared only when the
        // stats request succeeds or fails.
        if (current.loading || current.refreshing) return
        _uiState.update {
            // After the first successful load, refreshing is set instead of loading, so the screen
            // can keep showing the current totals.
            if (it.loaded) {
                it.copy(refreshing = true, error = null)
            } else {
                it.copy(loading = true, error = null)
            }
        }
        viewModelScope.launch {
            runCatching { recordRepository.dailyStats() }
                .onSuccess { stats ->
                    _uiState.update {
                        it.copy(
                            todayAlcoholGrams = stats.alcoholGrams,
                            todayRecordCount = stats.recordCount,
                            loaded = true,
                            loading = false,
                            refreshing = false,
                            error = null,
                        )
                    }
                }
                .onFailure { error ->
                    _uiState.update {
                        // Stats and loaded are left as they were, so a failed refresh after a
                        // success keeps the old totals alongside the error message.
                        it.copy(
                            loading = false,
                            refreshing = false,
                            error = error.toUserMessage(),
                        )
                    }
                }
        }
        // The background URL is empty until the first success. A failure leaves the last URL in
        // place and does not touch error.
        viewModelScope.launch {
            runCatching { homeRepository.background() }
                .onSuccess { response ->
                    _uiState.update { it.copy(backgroundUrl = response.imageUrl) }
                }
        }
        // This does not wait for the stats or background coroutines, because nextTip launches its
        // own coroutine.
        nextTip()
    }

    /**
     * A failed or blank tip result leaves the current tip unchanged, so the default text stays
     * until a real tip arrives.
     */
    fun nextTip() {
        viewModelScope.launch {
            runCatching { homeRepository.tip() }
                .onSuccess { tip ->
                    if (tip.isNotBlank()) {
                        _uiState.update { it.copy(tip = tip) }
                    }
                }
        }
    }
}
