/*
 * Declares submitting feedback content with contact info, returning a Long.
 */
package com.ralnevik.app.domain.repository

interface FeedbackRepository {
    suspend fun submit(content: String, contact: String): Long
}
