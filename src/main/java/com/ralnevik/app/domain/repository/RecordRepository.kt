package com.ralnevik.app.domain.repository

import com.ralnevik.app.domain.model.DailyStats
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.domain.model.RecordPage

interface RecordRepository {
    suspend fun create(record: NewDrinkRecord): DrinkRecord
    suspend fun update(id: Long, record: NewDrinkRecord): DrinkRecord
    /**
     * A blank cursor asks for the first page; from/to (inclusive dates) and q are optional filters.
     */
    suspend fun list(
        cursor: String = "",
        limit: Int = 20,
        from: String? = null,
        to: String? = null,
        q: String? = null,
    ): RecordPage
    suspend fun get(id: Long): DrinkRecord
    suspend fun delete(id: Long)
    /** 某日统计；date 为空时由服务端取当天。 */
    suspend fun dailyStats(date: String? = null): DailyStats
}
