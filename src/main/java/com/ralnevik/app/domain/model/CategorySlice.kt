/*
 * One subcategory's share of alcohol, given both in grams and as a percentage.
 */
package com.ralnevik.app.domain.model

data class CategorySlice(
    val subcategory: String,
    val label: String,
    val grams: Double,
    val percent: Double,
)
