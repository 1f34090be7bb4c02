/*
 * A serializable location record; any missing field decodes as an empty name, zero grams or zero
 * visits.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LocationItemDto(
    val name: String = "",
    val grams: Double = 0.0,
    val visits: Int = 0
)
