package com.ralnevik.app.data.repository

import com.ralnevik.app.data.mapper.toDomain
import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.domain.model.ServerHealth
import com.ralnevik.app.domain.repository.HealthRepository

class HealthRepositoryImpl(private val api: MojitoApi) : HealthRepository {
    override suspend fun fetchHealth(): ServerHealth = apiCall { api.health() }.toDomain()
}
