/*
 * Serializable stats payload with a total and category slices, both defaulting when absent.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class StatsCategoriesDto(
    val total: Double = 0.0,
    val slices: List<CategorySliceDto> = emptyList(),
)
