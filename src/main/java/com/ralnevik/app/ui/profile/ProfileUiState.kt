/*
 * Immutable snapshot of the profile screen: the user, their stats and drink items, with separate
 * busy flags and nullable error messages for loading, refreshing, deleting and saving.
 */
package com.ralnevik.app.ui.profile

import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.domain.model.User
import com.ralnevik.app.domain.model.UserStats

/**
 * Every field has a default, so ProfileUiState() is the empty, idle state.
 */
data class ProfileUiState(
    val user: User? = null,
    val stats: UserStats? = null,
    val myDrinks: List<DrinkCatalogItem> = emptyList(),
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val initialLoaded: Boolean = false,
    val loadError: String? = null,
    val deleting: Boolean = false,
    val deleteError: String? = null,
    val savingDrink: Boolean = false,
    val saveError: String? = null,
)
