/*
 * Generic response wrapper pairing code, message and trace_id with an optional, null-defaulting
 * payload.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ApiEnvelope<T>(val code: Int, val message: String, @SerialName("trace_id") val traceId: String, val data: T? = null)
