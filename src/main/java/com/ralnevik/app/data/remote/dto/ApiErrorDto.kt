/*
 * Error body with every field defaulted, so partial or empty JSON objects still decode.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorDto(val code: Int = -1, val message: String = "", @SerialName("trace_id") val traceId: String = "")
