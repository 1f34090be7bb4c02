@file:JvmName("NotifySettingsKt")

package com.ralnevik.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Uses a separate preferences file from the goals, so clearing or changing one store leaves the
 * other untouched.
 */
internal val Context.notifyDataStore: DataStore<Preferences> by preferencesDataStore(name = "mojito_notify")
