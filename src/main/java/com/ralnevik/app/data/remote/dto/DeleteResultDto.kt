package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * 删除结果 DTO
 */
@Serializable
data class DeleteResultDto(
    val deleted: Boolean = false
)
