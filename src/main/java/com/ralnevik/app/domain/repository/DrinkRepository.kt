/*
 * Declares suspending drink-catalog access: keyword search with an optional category and a limit,
 * lookup by id, and the user's own custom entries.
 */
package com.ralnevik.app.domain.repository

import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.domain.model.DrinkCategory

interface DrinkRepository {
    suspend fun search(keyword: String, category: DrinkCategory? = null, limit: Int = 20): List<DrinkCatalogItem>
    suspend fun get(id: Long): DrinkCatalogItem
    /** 我自建的目录 */
    suspend fun mine(): List<DrinkCatalogItem>
    suspend fun createCustom(draft: NewDrinkCatalog): DrinkCatalogItem
    /**
     * Takes the same NewDrinkCatalog draft as createCustom, keyed by id.
     */
    suspend fun updateCustom(id: Long, draft: NewDrinkCatalog): DrinkCatalogItem
    suspend fun deleteCustom(id: Long)
}
