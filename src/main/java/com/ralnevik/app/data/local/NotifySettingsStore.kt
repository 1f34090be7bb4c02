/*
 * Keeps notification settings in the Preferences DataStore reached through
 * context.notifyDataStore. load reads one snapshot and maps four keys onto NotifySettings, and
 * save writes all four back. Both functions suspend, so they must be called from a coroutine.
 */
package com.ralnevik.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import kotlinx.coroutines.flow.first

class NotifySettingsStore(private val context: Context) {

    suspend fun load(): NotifySettings {
        // If reading the store throws, runCatching turns the failure into null and load returns
        // NotifySettings() instead of propagating the error.
        val prefs = runCatching { context.notifyDataStore.data.first() }.getOrNull()
            ?: return NotifySettings()
        // Each missing key falls back on its own. For example, a store holding only daily_hour=7
        // yields a 7:00 reminder with both switches on.
        return NotifySettings(
            dailyEnabled      = prefs[KEY_DAILY] ?: true,
            dailyHour         = prefs[KEY_HOUR] ?: 21,
            dailyMinute       = prefs[KEY_MINUTE] ?: 0,
            interactionEnabled = prefs[KEY_INTERACTION] ?: true
        )
    }

    suspend fun save(settings: NotifySettings) {
        // edit applies the four writes as a single atomic update.
        context.notifyDataStore.edit { prefs ->
            prefs[KEY_DAILY]       = settings.dailyEnabled
            prefs[KEY_HOUR]        = settings.dailyHour
            prefs[KEY_MINUTE]      = settings.dailyMinute
            prefs[KEY_INTERACTION] = settings.interactionEnabled
        }
    }

    private companion object {
        /**
         * These key strings are what sits on disk. Renaming one orphans its saved value, so load
         * would fall back to its default.
         */
        val KEY_DAILY       = booleanPreferencesKey("daily_enabled")
        val KEY_HOUR        = intPreferencesKey("daily_hour")
        val KEY_MINUTE      = intPreferencesKey("daily_minute")
        val KEY_INTERACTION = booleanPreferencesKey("interaction_enabled")
    }
}
