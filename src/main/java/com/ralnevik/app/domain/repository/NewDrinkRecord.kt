package com.ralnevik.app.domain.repository

import java.time.Instant

/** 新饮酒记录的草稿。 */
data class NewDrinkRecord(
    val drankAt: Instant,
    val locationName: String,
    val mood: Int?,
    val rating: Int?,
    val note: String,
    val items: List<NewDrinkItem>,
    /** 同行人昵称。 */
    val companions: List<String>,
)
