/*
 * Holds the feedback form state and sends it through the repository. Edits truncate the input and
 * clear any error. Submit takes a snapshot of the state, marks it submitting, then records success
 * or a user-facing error message.
 */
package com.ralnevik.app.ui.feedback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.repository.FeedbackRepository
import com.ralnevik.app.ui.common.toUserMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class FeedbackViewModel(
    private val repository: FeedbackRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(FeedbackUiState())
    val uiState: StateFlow<FeedbackUiState> = _uiState.asStateFlow()

    fun onContentChange(value: String) {
        // Longer input is cut to its first MAX_CONTENT characters, so a 1200-character paste keeps
        // only the first 1000.
        _uiState.update { it.copy(content = value.take(FeedbackUiState.MAX_CONTENT), error = null) }
    }

    fun onContactChange(value: String) {
        _uiState.update { it.copy(contact = value.take(128), error = null) }
    }

    fun submit() {
        // The snapshot is read before the update, so the request uses the text present at tap
        // time.
        val state = _uiState.value
        // Repeated taps during a request return here because canSubmit is false while submitting.
        if (!state.canSubmit) return
        _uiState.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            runCatching { repository.submit(state.content.trim(), state.contact.trim()) }
                .onSuccess {
                    _uiState.update { it.copy(submitting = false, submitted = true) }
                }
                .onFailure { throwable ->
                    _uiState.update {
                        it.copy(
                            submitting = false,
                            error = throwable.toUserMessage(),
                        )
                    }
                }
        }
    }
}
