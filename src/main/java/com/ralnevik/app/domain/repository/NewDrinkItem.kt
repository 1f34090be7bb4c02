package com.ralnevik.app.domain.repository

import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.DrinkUnit

/** 饮酒记录中单个饮品的草稿。 */
data class NewDrinkItem(
    val catalogItem: DrinkCatalogItem? = null,
    val name: String = "",
    val category: DrinkCategory = DrinkCategory.OTHER,
    val abv: Double = 0.0,
    val quantity: Double = 1.0,
    val unit: DrinkUnit = DrinkUnit.ML,
    val photoUrl: String = "",
    /** 用户填写的每瓶容量(ml)；未填为 null。 */
    val unitVolumeMl: Int? = null,
)
