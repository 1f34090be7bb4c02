/*
 * Carries one subcategory's label, grams and percent; absent JSON fields default to empty or zero.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class CategorySliceDto(
    val subcategory: String = "",
    val label: String = "",
    val grams: Double = 0.0,
    val percent: Double = 0.0,
)
