/*
 * Holds the home screen's immutable state: today's totals, background image, tip and load flags.
 */
package com.ralnevik.app.ui.home

/**
 * Stays shown until a non-blank fetched tip replaces it.
 */
private const val DefaultTip = "适量饮酒有益社交，但过量会损害健康。记得多喝水，照顾好自己。"

data class HomeUiState(
    val todayAlcoholGrams: Double = 0.0,
    val todayRecordCount: Int = 0,
    val backgroundUrl: String = "",
    val tip: String = DefaultTip,
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val refreshing: Boolean = false,
    val error: String? = null,
)
