/*
 * Pairs each drink category with its API string and display label.
 */
package com.ralnevik.app.domain.model

enum class DrinkCategory(val apiValue: String, val label: String) {
    WINE("wine", "葡萄酒"),
    BEER("beer", "啤酒"),
    SPIRIT("spirit", "烈酒"),
    COCKTAIL("cocktail", "鸡尾酒"),
    OTHER("other", "其他");

    companion object {
        /**
         * API values that match no entry, including ones in a different case, fall back to OTHER
         * instead of failing.
         */
        fun fromApi(value: String): DrinkCategory =
            entries.firstOrNull { it.apiValue == value } ?: OTHER
    }
}
