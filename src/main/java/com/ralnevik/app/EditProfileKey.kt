package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Nav3 route key for the edit-profile screen. */
@Serializable data object EditProfileKey : NavKey
