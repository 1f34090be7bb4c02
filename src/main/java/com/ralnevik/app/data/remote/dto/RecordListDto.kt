/*
 * Decodes a list response into records plus the next_cursor string, both empty when absent.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecordListDto(
    val items: List<RecordDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: String = "",
)
