package com.ralnevik.app.data.local

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * Per-owner persisted [RecordDraft], stored as JSON in a Preferences DataStore
 * under a key derived from `ownerId`. Read and write failures are swallowed.
 */
class RecordDraftStore(private val context: Context) {
    /**
     * Unknown fields in stored JSON are ignored, so a draft saved with extra fields still decodes
     * instead of being dropped as null.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun load(ownerId: Long): RecordDraft? {
        // A failed read and a missing key both yield null, so callers can't tell storage errors
        // from an absent draft.
        val raw = runCatching { context.recordDraftDataStore.data.first()[key(ownerId)] }.getOrNull() ?: return null
        // Malformed JSON is treated as no draft rather than thrown.
        return runCatching { json.decodeFromString<RecordDraft>(raw) }.getOrNull()
    }

    suspend fun save(ownerId: Long, draft: RecordDraft) {
        // Encoding runs outside runCatching, so a serialization failure still propagates to the
        // caller.
        val raw = json.encodeToString(draft)
        runCatching { context.recordDraftDataStore.edit { it[key(ownerId)] = raw } }
    }

    suspend fun clear(ownerId: Long) {
        runCatching { context.recordDraftDataStore.edit { it.remove(key(ownerId)) } }
    }

    /**
     * Same as [clear] but runs the DataStore edit on an app-scoped IO scope so
     * it survives caller-coroutine cancellation. Best-effort; errors are
     * swallowed (same as [clear]).
     */
    fun clearNow(ownerId: Long) {
        ioScope.launch {
            runCatching { context.recordDraftDataStore.edit { it.remove(key(ownerId)) } }
        }
    }

    private companion object {
        // SupervisorJob so a failure in one launched coroutine doesn't tear the
        // scope down.
        val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }

    /**
     * Each owner gets its own key in one shared file; clearing one owner leaves the others.
     */
    private fun key(ownerId: Long) = stringPreferencesKey("record_draft_$ownerId")
}

// Kept distinct from SessionStore's "mojito_session" file; DataStore allows
// only one active instance per file.
internal val Context.recordDraftDataStore by preferencesDataStore(name = "mojito_record_draft")
