/*
 * Detail screen state, starting as loading with no record or error.
 */
package com.ralnevik.app.ui.detail

import com.ralnevik.app.domain.model.DrinkRecord

data class DetailUiState(
    val record: DrinkRecord? = null,
    val loading: Boolean = true,
    val deleting: Boolean = false,
    val error: String? = null,
)
