/*
 * Carries one tip's text, which is empty when the decoded JSON omits it.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class HomeTipDto(
    val text: String = ""
)
