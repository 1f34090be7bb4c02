/*
 * Serializable wrapper for location items; a missing list decodes as empty.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class StatsLocationsDto(
    val items: List<LocationItemDto> = emptyList(),
)
