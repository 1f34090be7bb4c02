package com.ralnevik.app.data.mapper

import com.ralnevik.app.data.remote.dto.DailyStatsDto
import com.ralnevik.app.data.remote.dto.DrinkItemDto
import com.ralnevik.app.data.remote.dto.RecordDto
import com.ralnevik.app.domain.model.DailyStats
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.DrinkItem
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.domain.model.DrinkUnit

import java.time.Instant
import java.time.format.DateTimeParseException

/** 用 Instant.parse 解析时间串；解析失败退到 now。 */
private fun parseInstant(raw: String): Instant =
    try {
        // Instant.parse accepts only ISO-8601 instants with a zone designator, such as a trailing
        // Z; a local date-time string without it throws.
        Instant.parse(raw)
    } catch (_: DateTimeParseException) {
        Instant.now()
    }

/**
 * Grams, volume and quantity are copied as sent and not recomputed from abv or volume.
 */
fun DrinkItemDto.toDomain(): DrinkItem =
    DrinkItem(
        id = id,
        catalogId = catalogId,
        name = name,
        category = DrinkCategory.fromApi(category),
        abv = abv,
        volumeMl = volumeMl,
        quantity = quantity,
        unit = DrinkUnit.fromApi(unit),
        alcoholGrams = alcoholGrams,
        photoUrl = photoUrl,
        imageUrl = imageUrl,
    )

/**
 * The record-level alcoholGrams is copied as is, not summed from items; an empty
 * items list stays empty.
 */
fun RecordDto.toDomain(): DrinkRecord =
    DrinkRecord(
        id = id,
        drankAt = parseInstant(drankAt),
        locationName = locationName,
        mood = mood,
        rating = rating,
        note = note,
        alcoholGrams = alcoholGrams,
        items = items.map { it.toDomain() },
        companions = companions,
    )

fun DailyStatsDto.toDomain(): DailyStats =
    DailyStats(
        date = date,
        alcoholGrams = alcoholGrams,
        recordCount = recordCount,
        itemCount = itemCount,
    )
