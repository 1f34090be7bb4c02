/*
 * One page of drink records plus a string cursor for continuing past it.
 */
package com.ralnevik.app.domain.model

data class RecordPage(
    val items: List<DrinkRecord>,
    val nextCursor: String,
)
