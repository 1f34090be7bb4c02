/*
 * Holds a liked flag decoded from JSON, which is false when the key is absent.
 */
package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

@Serializable
data class LikeResultDto(
    val liked: Boolean = false
)
