package com.ralnevik.app.domain.repository

import com.ralnevik.app.domain.model.DrinkCategory

/** 自建饮品目录条目的草稿。 */
data class NewDrinkCatalog(
    val name: String,
    val category: DrinkCategory,
    val subcategory: String,
    val abv: Double,
    val defaultVolumeMl: Int,
    val brand: String = "",
    val country: String = "",
)
