@file:JvmName("SessionStoreKt")

package com.ralnevik.app.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Separate file from record drafts, since DataStore permits one active instance per file.
 */
internal val Context.sessionDataStore by preferencesDataStore(name = "mojito_session")
