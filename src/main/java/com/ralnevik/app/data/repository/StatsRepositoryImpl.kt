/*
 * Each method runs one MojitoApi request through apiCall and turns the result into domain models
 * with the mapper extensions, passing the from and to strings through unchanged.
 */
package com.ralnevik.app.data.repository

import com.ralnevik.app.data.mapper.toDomain
import com.ralnevik.app.data.mapper.toDomains
import com.ralnevik.app.data.mapper.toSlices
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.domain.model.Streak
import com.ralnevik.app.domain.repository.StatsRepository

class StatsRepositoryImpl(private val api: MojitoApi) : StatsRepository {
    override suspend fun summary(from: String, to: String) = apiCall { api.statsSummary(from, to) }.toDomain()
    override suspend fun categories(from: String, to: String) = apiCall { api.statsCategories(from, to) }.toSlices()
    override suspend fun locations(from: String, to: String) = apiCall { api.statsLocations(from, to) }.toDomains()
    /**
     * Builds Streak directly from the response without a mapper, passing current, best and lastDay
     * positionally in that order.
     */
    override suspend fun streak() = apiCall { api.streak() }.let { Streak(it.current, it.best, it.lastDay) }
    override suspend fun myStats() = apiCall { api.myStats() }.toDomain()
}
