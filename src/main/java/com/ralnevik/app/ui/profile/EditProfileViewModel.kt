/*
 * Backs a profile edit screen: load fetches the current user into the state flow, the change
 * handlers clip edits, onAvatarCropped uploads a new image, and save sends only fields changed
 * since the last load or save. Every action writes _uiState through update. The initial* fields
 * hold the baseline that save diffs against. The loading, uploading and saving flags are set
 * before each coroutine starts and cleared when it ends.
 */
package com.ralnevik.app.ui.profile

import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.repository.AuthRepository
import com.ralnevik.app.domain.repository.UploadRepository
import com.ralnevik.app.ui.common.toUserMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class EditProfileViewModel(
    private val authRepository: AuthRepository,
    private val uploadRepository: UploadRepository,
) : ViewModel() {
    /**
     * Sole mutable state; uiState exposes it read-only to the screen.
     */
    private val _uiState = MutableStateFlow(EditProfileUiState())
    val uiState: StateFlow<EditProfileUiState> = _uiState.asStateFlow()

    init {
        // Runs once when the ViewModel is created, so fetching starts without a call from the UI.
        load()
    }

    fun load() {
        // Skips a second request while one is in flight; a retry after a failure passes because
        // loading was reset to false.
        if (_uiState.value.loading) return
        _uiState.update { it.copy(loading = true, loadError = null, error = null) }
        viewModelScope.launch {
            runCatching { authRepository.me() }
                .onSuccess { user ->
                    _uiState.update {
                        // Replaces both the edited fields and the initial* baseline, so unsaved
                        // edits are discarded and save then sees no changes.
                        it.copy(
                            nickname = user.nickname,
                            bio = user.bio,
                            avatarUrl = user.avatarUrl,
                            initialNickname = user.nickname,
                            initialBio = user.bio,
                            initialAvatarUrl = user.avatarUrl,
                            loading = false,
                            loaded = true,
                            loadError = null,
                        )
                    }
                }.onFailure { error ->
                    _uiState.update {
                        // loaded goes false so the screen can tell a failed load from earlier
                        // data.
                        it.copy(loading = false, loaded = false, loadError = error.toUserMessage())
                    }
                }
        }
    }

    fun onNicknameChange(value: String) {
        // Clipping by code points keeps the first MAX_NICKNAME characters of over-long input
        // instead of rejecting it; each keystroke also clears any shown error.
        _uiState.update { it.copy(nickname = value.takeRunes(EditProfileUiState.MAX_NICKNAME), error = null) }
    }

    fun onBioChange(value: String) {
        _uiState.update { it.copy(bio = value.takeRunes(EditProfileUiState.MAX_BIO), error = null) }
    }

    /**
     * The bitmap is recycled in finally whether the upload succeeds, fails or is cancelled, so the
     * caller must not use it after this call.
     */
    fun onAvatarCropped(bitmap: Bitmap) {
        _uiState.update { it.copy(uploading = true, error = null) }
        viewModelScope.launch {
            try {
                val url = uploadRepository.upload(bitmap)
                // Only avatarUrl changes and initialAvatarUrl stays, so the next save sends the
                // new URL as a patch.
                _uiState.update { it.copy(avatarUrl = url, uploading = false) }
            } catch (e: CancellationException) {
                // Rethrown so cancellation of viewModelScope is not shown as an upload error.
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(uploading = false, error = e.toUserMessage()) }
            } finally {
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }

    fun removeAvatar() {
        // Leaves state unchanged when canRemoveAvatar is false; otherwise save picks up the
        // cleared value whenever it differs from initialAvatarUrl.
        _uiState.update { current ->
            if (current.canRemoveAvatar) current.copy(avatarUrl = "", error = null) else current
        }
    }

    fun save(onDone: () -> Unit) {
        val current = _uiState.value
        // Returning here leaves the state untouched.
        if (!current.canSave) return

        val nickname = current.nickname.trim()
        when {
            nickname.isEmpty() -> {
                _uiState.update { it.copy(error = "昵称不能为空") }
                return
            }
            // Edits are already clipped, but values loaded from the server are not, so a long
            // stored nickname is caught here.
            nickname.runeCount() > EditProfileUiState.MAX_NICKNAME -> {
                _uiState.update { it.copy(error = "昵称不能超过 32 个字") }
                return
            }
        }
        // Trimmed before both the length check and the diff; with initialBio "hi", an edited " hi
        // " trims back to "hi" and yields no patch.
        val bio = current.bio.trim()
        if (bio.runeCount() > EditProfileUiState.MAX_BIO) {
            _uiState.update { it.copy(error = "简介不能超过 255 个字") }
            return
        }

        // A null patch marks a field that is unchanged since loading.
        val patchNickname = nickname.takeUnless { it == current.initialNickname }
        val patchBio = bio.takeUnless { it == current.initialBio }
        val patchAvatarUrl = current.avatarUrl.takeUnless { it == current.initialAvatarUrl }
        // When nothing differs no request is made; saved is set and onDone runs synchronously
        // before save returns.
        if (patchNickname == null && patchBio == null && patchAvatarUrl == null) {
            _uiState.update { it.copy(saved = true) }
            onDone()
            return
        }

        _uiState.update { it.copy(saving = true, error = null) }
        viewModelScope.launch {
            runCatching { authRepository.updateProfile(patchNickname, patchBio, patchAvatarUrl) }
                .onSuccess { user ->
                    _uiState.update {
                        // The server's reply becomes the new baseline, so an immediate second save
                        // sends nothing.
                        it.copy(
                            nickname = user.nickname,
                            bio = user.bio,
                            avatarUrl = user.avatarUrl,
                            initialNickname = user.nickname,
                            initialBio = user.bio,
                            initialAvatarUrl = user.avatarUrl,
                            saving = false,
                            saved = true,
                        )
                    }
                    // Runs after the state update, so saved is already true; on failure it is
                    // never called.
                    onDone()
                }.onFailure { error ->
                    _uiState.update { it.copy(saving = false, error = error.toUserMessage()) }
                }
        }
    }
}

// Keeps at most [max] code points, so surrogate pairs are never split.
internal fun String.takeRunes(max: Int): String {
    // Strings within the limit are returned as they are, without a scan.
    if (runeCount() <= max) return this
    var end = 0
    var count = 0
    while (end < length && count < max) {
        // Advances two chars for a surrogate pair, one otherwise; "a😀b" with max 2 stops at end 3
        // and returns "a😀".
        end += Character.charCount(codePointAt(end))
        count++
    }
    return substring(0, end)
}

// Number of code points rather than UTF-16 chars.
internal fun String.runeCount(): Int = codePointCount(0, length)
