/*
 * Loads one record by id into a StateFlow of DetailUiState when created, and deletes it on
 * request. Each operation sets its flag and clears error before launching in viewModelScope, then
 * clears the flag from the result.
 */
package com.ralnevik.app.ui.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.repository.RecordRepository
import com.ralnevik.app.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DetailViewModel(
    private val recordRepository: RecordRepository,
    private val recordId: Long,
) : ViewModel() {

    private val _uiState = MutableStateFlow(DetailUiState())
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()

    init {
        load()
    }

    fun load() {
        // Clearing error up front keeps a retry from showing the previous failure while it loads.
        _uiState.update { it.copy(loading = true, error = null) }
        viewModelScope.launch {
            runCatching { recordRepository.get(recordId) }
                .onSuccess { record -> _uiState.update { it.copy(record = record, loading = false) } }
                .onFailure { e -> _uiState.update { it.copy(loading = false, error = e.toUserMessage()) } }
        }
    }

    fun delete(onDeleted: () -> Unit) {
        // A call while deleting is true returns without launching a second delete.
        if (_uiState.value.deleting) return
        _uiState.update { it.copy(deleting = true, error = null) }
        viewModelScope.launch {
            runCatching { recordRepository.delete(recordId) }
                .onSuccess {
                    // The flag is cleared before onDeleted runs, so the state is not left deleting
                    // if the screen stays.
                    _uiState.update { it.copy(deleting = false) }
                    onDeleted()
                }
                .onFailure { e -> _uiState.update { it.copy(deleting = false, error = e.toUserMessage()) } }
        }
    }
}
