package com.ralnevik.app.data.remote.dto

import kotlinx.serialization.Serializable

/**
 * ドリンク検索の結果。
 */
@Serializable
data class DrinkSearchResponseDto(
    val items: List<DrinkCatalogItemDto> = emptyList(),
)
