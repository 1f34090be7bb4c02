/*
 * Per-user totals: record, item and post counts as Long, joinedDays as Int, plus a top subcategory
 * and its label.
 */
package com.ralnevik.app.domain.model

data class UserStats(
    val recordCount: Long,
    val itemCount: Long,
    val totalGrams: Double,
    val topSubcategory: String,
    val topSubLabel: String,
    val joinedDays: Int,
    val postCount: Long,
)
