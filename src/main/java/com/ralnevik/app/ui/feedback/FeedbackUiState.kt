/*
 * Immutable feedback form state; each edit or submission step replaces it with a copy.
 */
package com.ralnevik.app.ui.feedback

data class FeedbackUiState(
    val content: String = "",
    val contact: String = "",
    val submitting: Boolean = false,
    val submitted: Boolean = false,
    val error: String? = null,
) {
    companion object {
        const val MAX_CONTENT = 1000
    }

    /**
     * Whitespace-only content cannot be submitted, and neither can anything while a request is
     * running.
     */
    val canSubmit: Boolean get() = !submitting && content.isNotBlank()
}
