/*
 * Declares the suspend queries behind the statistics views: summary, category and location
 * breakdowns each take an inclusive from/to date range, while the streak and the user's cumulative
 * stats take no range.
 */
package com.ralnevik.app.domain.repository

import com.ralnevik.app.domain.model.CategorySlice
import com.ralnevik.app.domain.model.LocationStat
import com.ralnevik.app.domain.model.StatsSummary
import com.ralnevik.app.domain.model.Streak
import com.ralnevik.app.domain.model.UserStats

interface StatsRepository {
    /** from/to are inclusive ISO dates (yyyy-MM-dd). */
    suspend fun summary(from: String, to: String): StatsSummary
    suspend fun categories(from: String, to: String): List<CategorySlice>
    suspend fun locations(from: String, to: String): List<LocationStat>
    suspend fun streak(): Streak
    /** 我的累计统计。 */
    suspend fun myStats(): UserStats
}
