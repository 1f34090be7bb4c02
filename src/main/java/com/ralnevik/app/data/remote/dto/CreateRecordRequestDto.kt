/*
 * Defines the serializable request body for creating a record from its drink items, plus optional
 * location, mood, rating, note and companions.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Two properties use snake_case JSON keys; drankAt and items have no defaults, so both must be
 * given.
 */
@Serializable
data class CreateRecordRequestDto(
    @SerialName("drank_at") val drankAt: String,
    @SerialName("location_name") val locationName: String = "",
    val mood: Int? = null,
    val rating: Int? = null,
    val note: String = "",
    val items: List<CreateDrinkItemDto>,
    val companions: List<String> = emptyList(),
)
