/*
 * Serializable request body holding a single Boolean field, enabled.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class ShareRecordsRequestDto(val enabled: Boolean)
