package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * PATCH 请求体：null 字段不发送（encodeDefaults 关闭），服务端视为不修改；
 * avatarUrl 为 "" 表示移除头像。
 */
@Serializable
data class UpdateProfileRequestDto(
    val nickname: String? = null,
    val bio: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null,
)
