/*
 * Describes one catalog drink and builds its short spec label: a packaging word, if known,
 * followed by the default volume.
 */
package com.ralnevik.app.domain.model

data class DrinkCatalogItem(
    val id: Long,
    val name: String,
    val nameEn: String,
    val category: DrinkCategory,
    val subcategory: String,
    val brand: String,
    val abv: Double,
    val defaultVolumeMl: Int,
    val country: String,
    val variantGroup: String = "",
    val packaging: String = "",
    val imagePath: String,
    val cupMl: Double,
    val source: String,
) {
    /**
     * Only a source exactly equal to "user" counts as user-created, so a different case returns
     * false.
     */
    fun isUserCreated(): Boolean = source == "user"
    fun getSpecLabel(): String = buildString {
        val packagingLabel = packagingLabel(packaging)
        // An unknown packaging value adds no label. For example, "can" with 330 gives "罐装 330ml",
        // and "jar" gives "330ml".
        if (packagingLabel.isNotEmpty()) append("$packagingLabel ")
        append("${defaultVolumeMl}ml")
    }

    companion object {
        fun packagingLabel(raw: String): String {
            return when (raw) {
                "bottle" -> "瓶装"
                "can" -> "罐装"
                "draft" -> "生啤"
                "glass" -> "杯装"
                "box" -> "盒装"
                else -> ""
            }
        }
    }
}
