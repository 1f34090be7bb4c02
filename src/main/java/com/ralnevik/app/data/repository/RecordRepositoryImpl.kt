package com.ralnevik.app.data.repository

import com.ralnevik.app.data.mapper.toDomain
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.data.remote.dto.CreateDrinkItemDto
import com.ralnevik.app.data.remote.dto.CreateRecordRequestDto
import com.ralnevik.app.domain.model.DailyStats
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.domain.model.RecordPage
import com.ralnevik.app.domain.repository.NewDrinkRecord
import com.ralnevik.app.domain.repository.RecordRepository

class RecordRepositoryImpl(private val api: MojitoApi) : RecordRepository {

    override suspend fun create(record: NewDrinkRecord): DrinkRecord =
        apiCall { api.createRecord(record.toRequest()) }.toDomain()

    override suspend fun update(id: Long, record: NewDrinkRecord): DrinkRecord =
        apiCall { api.updateRecord(id, record.toRequest()) }.toDomain()

    override suspend fun list(
        cursor: String,
        limit: Int,
        from: String?,
        to: String?,
        q: String?,
    ): RecordPage =
        apiCall {
            // Every string argument, including the cursor, goes through nullIfBlank, so an empty
            // cursor is passed as null. The page's nextCursor is returned unchanged for the caller
            // to pass back in.
            api.listRecords(
                cursor = cursor.nullIfBlank(),
                limit = limit,
                from = from.nullIfBlank(),
                to = to.nullIfBlank(),
                q = q.nullIfBlank(),
            )
        }.let { RecordPage(items = it.items.map { dto -> dto.toDomain() }, nextCursor = it.nextCursor) }

    override suspend fun get(id: Long): DrinkRecord =
        apiCall { api.getRecord(id) }.toDomain()

    override suspend fun delete(id: Long) {
        // The API result is discarded; only completion of apiCall matters here.
        apiCall { api.deleteRecord(id) }
    }

    /**
     * A null or blank date both reach the API as null.
     */
    override suspend fun dailyStats(date: String?): DailyStats =
        apiCall { api.dailyStats(date.nullIfBlank()) }.toDomain()

    /**
     * For example, null, "" and "  " all become null, while " x" is returned as it is, untrimmed.
     */
    private fun String?.nullIfBlank(): String? = takeUnless { it.isNullOrBlank() }

    // Catalog item values take precedence over the manually entered ones.
    private fun NewDrinkRecord.toRequest(): CreateRecordRequestDto = CreateRecordRequestDto(
        drankAt = drankAt.toString(),
        locationName = locationName,
        mood = mood,
        rating = rating,
        note = note,
        companions = companions,
        items = items.map { item ->
            val ci = item.catalogItem
            // A matched catalog item overrides the typed name, category and ABV field by field,
            // falling back to the entered value only where the catalog value is null; quantity,
            // unit, photo and the typed bottle size always come from the entry.
            CreateDrinkItemDto(
                catalogId = ci?.id,
                name = ci?.name ?: item.name,
                category = (ci?.category ?: item.category).apiValue,
                abv = ci?.abv ?: item.abv,
                quantity = item.quantity,
                unit = item.unit.apiValue,
                photoUrl = item.photoUrl,
                unitVolumeMl = item.unitVolumeMl,
            )
        },
    )
}
