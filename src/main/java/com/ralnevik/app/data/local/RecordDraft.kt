/*
 * Holds an unsaved drink record for kotlinx.serialization, with every field defaulted so JSON
 * lacking any key still decodes.
 */
package com.ralnevik.app.data.local

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The stored keys for drankAtEpochMilli, companionInput and savedAtEpochMilli come from
 * SerialName, so renaming these properties leaves existing stored drafts readable.
 */
@Serializable
data class RecordDraft(
    @SerialName("drank_at") val drankAtEpochMilli: Long = 0L,
    val location: String = "",
    val note: String = "",
    val rating: Int? = null,
    val mood: Int? = null,
    val companions: List<String> = emptyList(),
    @SerialName("companion_input") val companionInput: String = "",
    val items: List<RecordDraftItem> = emptyList(),
    @SerialName("saved_at") val savedAtEpochMilli: Long = 0L,
)
