/*
 * Holds the profile edit form's current values beside the values they started from, plus flags for
 * loading, uploading and saving; derived properties gate editing, saving and avatar removal and
 * detect unsaved changes.
 */
package com.ralnevik.app.ui.profile

data class EditProfileUiState(
    val nickname: String = "",
    val bio: String = "",
    val avatarUrl: String = "",
    val initialNickname: String = "",
    val initialBio: String = "",
    val initialAvatarUrl: String = "",
    val uploading: Boolean = false,
    val saving: Boolean = false,
    val loading: Boolean = false,
    val loaded: Boolean = false,
    val loadError: String? = null,
    val error: String? = null,
    val saved: Boolean = false
) {
    val canEdit: Boolean
        get() = loaded && !saving

    /**
     * Saving waits for any avatar upload to finish and needs a nickname that isn't blank.
     */
    val canSave: Boolean
        get() = loaded && !saving && !uploading && nickname.isNotBlank()

    val canRemoveAvatar: Boolean
        get() = loaded && !uploading && avatarUrl.isNotBlank()

    /**
     * Nickname and bio are trimmed before comparing, so added surrounding spaces alone don't count
     * as a change.
     */
    val hasChanges: Boolean
        get() = loaded && (
            nickname.trim() != initialNickname ||
                bio.trim() != initialBio ||
                avatarUrl != initialAvatarUrl
            )

    /**
     * Counts code points, so an emoji stored as a surrogate pair counts as 1 rather than 2.
     */
    val nicknameCount: Int
        get() = nickname.codePointCount(0, nickname.length)

    val bioCount: Int
        get() = bio.codePointCount(0, bio.length)

    companion object {
        const val MAX_NICKNAME = 32
        const val MAX_BIO = 255
    }
}
