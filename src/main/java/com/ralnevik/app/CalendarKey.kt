package com.ralnevik.app

import androidx.navigation3.runtime.NavKey
import kotlinx.serialization.Serializable

/** Nav3 route key for the calendar screen. */
@Serializable data object CalendarKey : NavKey
