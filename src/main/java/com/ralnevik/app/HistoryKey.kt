package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Nav3 route key for the history screen. */
@Serializable data object HistoryKey : NavKey
