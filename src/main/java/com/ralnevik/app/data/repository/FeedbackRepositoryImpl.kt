/*
 * Submits user feedback to the remote API through apiCall and returns the id the server gives the
 * new entry.
 */
package com.ralnevik.app.data.repository

import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.data.remote.dto.CreateFeedbackRequestDto
import com.ralnevik.app.domain.repository.FeedbackRepository

class FeedbackRepositoryImpl(private val api: MojitoApi) : FeedbackRepository {
    /**
     * Content and contact pass through unchanged, and the third request field is always the same
     * fixed string.
     */
    override suspend fun submit(content: String, contact: String): Long =
        apiCall { api.submitFeedback(CreateFeedbackRequestDto(content, contact, "1.22")) }.id
}
