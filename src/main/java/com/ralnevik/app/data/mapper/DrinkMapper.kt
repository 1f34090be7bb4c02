package com.ralnevik.app.data.mapper

import com.ralnevik.app.data.remote.dto.DrinkCatalogItemDto
import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.domain.model.DrinkCategory

/** 把网络 [DrinkCatalogItemDto] 映射成领域层 [DrinkCatalogItem]。 */
fun DrinkCatalogItemDto.toDomain(): DrinkCatalogItem =
    DrinkCatalogItem(
        id = id,
        name = name,
        nameEn = nameEn,
        category = DrinkCategory.fromApi(category),
        subcategory = subcategory,
        brand = brand,
        abv = abv,
        defaultVolumeMl = defaultVolumeMl,
        country = country,
        // variantGroup 为空时以 name 作为分组键。
        variantGroup = if (variantGroup.isBlank()) name else variantGroup,
        packaging = packaging,
        cupMl = cupMl,
        imagePath = imageUrl,
        source = source,
    )
