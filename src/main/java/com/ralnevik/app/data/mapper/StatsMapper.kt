package com.ralnevik.app.data.mapper

import com.ralnevik.app.data.remote.dto.CategorySliceDto
import com.ralnevik.app.data.remote.dto.DayPointDto
import com.ralnevik.app.data.remote.dto.LocationItemDto
import com.ralnevik.app.data.remote.dto.StatsCategoriesDto
import com.ralnevik.app.data.remote.dto.StatsLocationsDto
import com.ralnevik.app.data.remote.dto.StatsSummaryDto
import com.ralnevik.app.data.remote.dto.UserStatsDto
import com.ralnevik.app.domain.model.CategorySlice
import com.ralnevik.app.domain.model.DayPoint
import com.ralnevik.app.domain.model.LocationStat
import com.ralnevik.app.domain.model.StatsSummary
import com.ralnevik.app.domain.model.UserStats

// ── 个人统计 DTO → 领域模型 ──
fun DayPointDto.toDomain(): DayPoint = DayPoint(date = date, grams = grams, records = records)

/**
 * Series keeps the order received, and an empty series gives an empty list.
 */
fun StatsSummaryDto.toDomain(): StatsSummary = StatsSummary(
    from = from,
    to = to,
    totalGrams = totalGrams,
    dailyAvg = dailyAvg,
    activeDays = activeDays,
    recordCount = recordCount,
    series = series.map { it.toDomain() },
)

/**
 * Percent is passed through from the server, not derived from grams.
 */
fun CategorySliceDto.toDomain(): CategorySlice =
    CategorySlice(subcategory = subcategory, label = label, grams = grams, percent = percent)

fun StatsCategoriesDto.toSlices(): List<CategorySlice> = slices.map { it.toDomain() }

fun LocationItemDto.toDomain(): LocationStat =
    LocationStat(name = name, grams = grams, visits = visits)

fun StatsLocationsDto.toDomains(): List<LocationStat> = items.map { it.toDomain() }

/**
 * Top subcategory and its label are copied separately, so they stay as consistent as the server
 * sent them.
 */
fun UserStatsDto.toDomain(): UserStats = UserStats(
    recordCount = recordCount,
    itemCount = itemCount,
    totalGrams = totalGrams,
    topSubcategory = topSubcategory,
    topSubLabel = topSubLabel,
    joinedDays = joinedDays,
    postCount = postCount,
)
