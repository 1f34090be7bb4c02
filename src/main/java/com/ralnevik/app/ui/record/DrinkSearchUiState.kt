package com.ralnevik.app.ui.record

import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.domain.model.DrinkCategory

/**
 * Search screen state; searchError belongs to the search, createError to creating a new catalog entry,
 * so each can be shown and cleared separately.
 */
data class DrinkSearchUiState(
    val query: String = "",
    val category: DrinkCategory? = null,
    val items: List<DrinkCatalogItem> = emptyList(),
    val searching: Boolean = false,
    val searchError: String? = null,
    val creating: Boolean = false,
    val createError: String? = null,
)
