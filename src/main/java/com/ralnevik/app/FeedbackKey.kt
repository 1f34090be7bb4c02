package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Nav3 route key for the feedback screen. */
@Serializable data object FeedbackKey : NavKey
