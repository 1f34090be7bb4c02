/*
 * Holds the image URL shown as the home background for one date.
 */
package com.ralnevik.app.domain.model

data class HomeBackground(
    val date: String,
    val imageUrl: String,
)
