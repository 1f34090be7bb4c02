/*
 * Declares a suspending fetch of the server's health as ServerHealth.
 */
package com.ralnevik.app.domain.repository

import com.ralnevik.app.domain.model.ServerHealth

interface HealthRepository {
    suspend fun fetchHealth(): ServerHealth
}
