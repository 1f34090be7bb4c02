package com.ralnevik.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/**
 * Per-user monthly grams goal persisted in DataStore as the
 * `monthly_goal_{userId}` preference.
 */
class GoalStore(private val context: Context) {

    /** The saved goal in grams, or null if none is set or reading fails. */
    suspend fun monthlyGoal(userId: Long): Double? = runCatching {
        // Reads a single snapshot of the stored preferences; a key that was never written yields
        // null, the same as a failed read.
        context.goalDataStore.data.first()[key(userId)]
    }.getOrNull()

    /** Persists [grams]; a null or non-positive value clears the goal. */
    suspend fun setMonthlyGoal(userId: Long, grams: Double?) {
        // Write failures are swallowed, so callers get no signal that the goal was not saved.
        runCatching {
            context.goalDataStore.edit { prefs ->
                if (grams == null || grams <= 0) {
                    prefs.remove(key(userId))
                } else {
                    prefs[key(userId)] = grams
                }
            }
        }
    }

    /**
     * Each user gets a separate key, for example user 42 maps to "monthly_goal_42".
     */
    private fun key(userId: Long): Preferences.Key<Double> =
        doublePreferencesKey("monthly_goal_$userId")
}

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file name; keep only
 * this one delegate for "mojito_goals".
 */
internal val Context.goalDataStore: DataStore<Preferences> by preferencesDataStore(name = "mojito_goals")
