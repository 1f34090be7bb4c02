/*
 * Holds the profile screen's state in one StateFlow and changes it through coroutines launched in
 * viewModelScope. The user, their stats and their own drinks load together on creation and on each
 * refresh. Share-records, account deletion and drink edits each first mark the state as busy or
 * apply the change optimistically, then call a repository and either confirm or undo that mark.
 * Each busy flag (loading/refreshing, deleting, savingDrink) makes a repeat call return early
 * while its work is still running.
 */
package com.ralnevik.app.ui.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.repository.AuthRepository
import com.ralnevik.app.domain.repository.DrinkRepository
import com.ralnevik.app.domain.repository.NewDrinkCatalog
import com.ralnevik.app.domain.repository.StatsRepository
import com.ralnevik.app.ui.common.toUserMessage
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    private val authRepository: AuthRepository,
    private val statsRepository: StatsRepository,
    private val drinkRepository: DrinkRepository,
) : ViewModel() {
    /**
     * Only this class writes the state; callers observe the read-only uiState view of it.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    init {
        // The first load runs with initialLoaded false, so it sets loading rather than refreshing.
        refresh()
    }

    fun setShareRecords(enabled: Boolean) {
        // Does nothing until a user has been loaded, so the toggle cannot create a user from null.
        val current = _uiState.value.user ?: return
        _uiState.update { it.copy(user = current.copy(shareRecords = enabled)) }
        viewModelScope.launch {
            runCatching { authRepository.setShareRecords(enabled) }
                .onFailure {
                    // On failure the flag is set to the opposite of the requested value, undoing
                    // the optimistic update above.
                    _uiState.update { state -> state.copy(user = state.user?.copy(shareRecords = !enabled)) }
                }
        }
    }

    fun refresh() {
        // A load already in flight makes this call a no-op, so concurrent refreshes never overlap.
        if (_uiState.value.loading || _uiState.value.refreshing) return
        _uiState.update {
            // Later loads show the lighter refreshing indicator, and the stale content stays
            // visible meanwhile.
            if (it.initialLoaded) it.copy(refreshing = true, loadError = null)
            else it.copy(loading = true, loadError = null)
        }
        viewModelScope.launch {
            // The three fetches run concurrently; runCatching turns each failure into a Result, so
            // one failing fetch does not cancel the others.
            val userResult = async { runCatching { authRepository.me() } }
            val statsResult = async { runCatching { statsRepository.myStats() } }
            val drinksResult = async { runCatching { drinkRepository.mine() } }
            val user = userResult.await()
            val stats = statsResult.await()
            val drinks = drinksResult.await()
            // Only the first error is reported, in the order user, stats, drinks.
            val error = user.exceptionOrNull() ?: stats.exceptionOrNull() ?: drinks.exceptionOrNull()
            // Each failed part keeps its previous value; for example, if stats fails while the
            // other two succeed, user and drinks are replaced, stats stays as before, and
            // loadError describes the stats failure.
            _uiState.update { state ->
                state.copy(
                    user = user.getOrNull() ?: state.user,
                    stats = stats.getOrNull() ?: state.stats,
                    myDrinks = drinks.getOrNull() ?: state.myDrinks,
                    loading = false,
                    refreshing = false,
                    initialLoaded = true,
                    loadError = error?.toUserMessage(),
                )
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // onDone runs only after logout returns.
            authRepository.logout()
            onDone()
        }
    }

    fun deleteAccount(onDone: () -> Unit) {
        // Ignores repeat taps while a deletion is pending.
        if (_uiState.value.deleting) return
        _uiState.update { it.copy(deleting = true, deleteError = null) }
        viewModelScope.launch {
            runCatching { authRepository.deleteAccount() }
                .onSuccess {
                    _uiState.update { it.copy(deleting = false) }
                    onDone()
                }
                .onFailure { error ->
                    _uiState.update { it.copy(deleting = false, deleteError = error.toUserMessage()) }
                }
        }
    }

    fun updateDrink(id: Long, draft: NewDrinkCatalog, onDone: () -> Unit) {
        if (_uiState.value.savingDrink) return
        _uiState.update { it.copy(savingDrink = true, saveError = null) }
        viewModelScope.launch {
            runCatching { drinkRepository.updateCustom(id, draft) }
                .onSuccess { updated ->
                    _uiState.update { state ->
                        state.copy(
                            myDrinks = state.myDrinks.map { if (it.id == updated.id) updated else it },
                            savingDrink = false,
                            saveError = null,
                        )
                    }
                    onDone()
                    // This reload is skipped if another load is already running, because of the
                    // guard in refresh.
                    refresh()
                }
                .onFailure { error ->
                    _uiState.update { it.copy(savingDrink = false, saveError = error.toUserMessage()) }
                }
        }
    }

    fun deleteDrink(id: Long, onDone: () -> Unit) {
        if (_uiState.value.savingDrink) return
        _uiState.update { it.copy(savingDrink = true, saveError = null) }
        viewModelScope.launch {
            runCatching { drinkRepository.deleteCustom(id) }
                .onSuccess {
                    _uiState.update { state ->
                        state.copy(
                            myDrinks = state.myDrinks.filterNot { it.id == id },
                            savingDrink = false,
                            saveError = null,
                        )
                    }
                    onDone()
                    refresh()
                }
                .onFailure { error ->
                    _uiState.update { it.copy(savingDrink = false, saveError = error.toUserMessage()) }
                    // The callback also runs after a failed delete, with the error left in
                    // saveError.
                    onDone()
                }
        }
    }
}
