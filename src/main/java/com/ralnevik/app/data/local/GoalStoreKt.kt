@file:JvmName("GoalStoreKt")

package com.ralnevik.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file name; keep only
 * this one delegate for "mojito_goals".
 */
internal val Context.goalDataStore: DataStore<Preferences> by preferencesDataStore(name = "mojito_goals")
