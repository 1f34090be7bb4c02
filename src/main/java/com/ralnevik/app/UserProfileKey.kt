package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Type-safe Navigation 3 nav key for a user's profile. */
@Serializable
data class UserProfileKey(val userId: Long) : NavKey
