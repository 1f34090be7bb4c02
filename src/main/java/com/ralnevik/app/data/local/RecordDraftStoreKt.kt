@file:JvmName("RecordDraftStoreKt")

package com.ralnevik.app.data.local

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// Kept distinct from SessionStore's "mojito_session" file; DataStore allows
// only one active instance per file.
internal val Context.recordDraftDataStore by preferencesDataStore(name = "mojito_record_draft")
