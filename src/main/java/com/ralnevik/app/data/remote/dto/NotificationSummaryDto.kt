package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 未读互动汇总：unread 为未读数，items 最新的在前。
 */
@Serializable
data class NotificationSummaryDto(
    val unread: Int = 0,
    val items: List<NotificationItemDto> = emptyList(),
)

/**
 * type 为 "like"、"comment" 或 "reply"；actorName 是触发者昵称。
 */
@Serializable
data class NotificationItemDto(
    val type: String = "",
    @SerialName("actor_name") val actorName: String = "",
)
