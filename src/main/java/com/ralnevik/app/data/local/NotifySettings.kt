/*
 * Defines notification preferences with defaults (both switches on, daily time 21:00) plus a
 * Context-scoped preferences DataStore named mojito_notify.
 */
package com.ralnevik.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** Notification preferences. */
data class NotifySettings(
    val dailyEnabled: Boolean = true,
    val dailyHour: Int = 21,
    val dailyMinute: Int = 0,
    val interactionEnabled: Boolean = true,
)

/**
 * The delegate keeps a single DataStore instance per process for this file name.
 */
internal val Context.notifyDataStore: DataStore<Preferences> by preferencesDataStore(name = "mojito_notify")
