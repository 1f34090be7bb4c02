package com.ralnevik.app.data.repository

import com.ralnevik.app.data.mapper.toDomain
import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.data.remote.dto.CreateDrinkRequestDto
import com.ralnevik.app.data.remote.dto.UpdateDrinkRequestDto
import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.repository.DrinkRepository
import com.ralnevik.app.domain.repository.NewDrinkCatalog

class DrinkRepositoryImpl(private val api: MojitoApi) : DrinkRepository {

    /**
     * A blank or whitespace-only keyword is sent as null, so it is omitted rather than sent as
     * empty text. A null category also goes as null. Results are taken from the response's items
     * list.
     */
    override suspend fun search(keyword: String, category: DrinkCategory?, limit: Int): List<DrinkCatalogItem> =
        apiCall { api.searchDrinks(keyword.takeIf { it.isNotBlank() }, category?.apiValue, limit) }.items
            .map { it.toDomain() }

    override suspend fun get(id: Long): DrinkCatalogItem =
        apiCall { api.getDrink(id) }.toDomain()

    override suspend fun createCustom(draft: NewDrinkCatalog): DrinkCatalogItem =
        apiCall {
            api.createDrink(
                CreateDrinkRequestDto(
                    name = draft.name,
                    category = draft.category.apiValue,
                    subcategory = draft.subcategory,
                    abv = draft.abv,
                    defaultVolumeMl = draft.defaultVolumeMl,
                    brand = draft.brand,
                    country = draft.country,
                )
            )
        }.toDomain()

    /**
     * The request body copies the same seven draft fields as createCustom, so a field added to one
     * request should be added to the other.
     */
    override suspend fun updateCustom(id: Long, draft: NewDrinkCatalog): DrinkCatalogItem =
        apiCall {
            api.updateDrink(
                id = id,
                body = UpdateDrinkRequestDto(
                    name = draft.name,
                    category = draft.category.apiValue,
                    subcategory = draft.subcategory,
                    abv = draft.abv,
                    defaultVolumeMl = draft.defaultVolumeMl,
                    brand = draft.brand,
                    country = draft.country,
                )
            )
        }.toDomain()

    /**
     * The empty let discards the API response, so the function returns Unit.
     */
    override suspend fun deleteCustom(id: Long) =
        apiCall { api.deleteDrink(id) }.let { }

    override suspend fun mine(): List<DrinkCatalogItem> =
        apiCall { api.myDrinks() }.items.map { it.toDomain() }
}
