/*
 * Drink amount units, each pairing a wire string with a display label.
 */
package com.ralnevik.app.domain.model

enum class DrinkUnit(
    val apiValue: String,
    val label: String,
) {
    ML("ml", "ml"),
    LIANG("liang", "两"),
    CUP("cup", "杯"),
    BOTTLE("bottle", "瓶"),
    ;

    companion object {
        /**
         * Unmatched values, such as "oz", fall back to ML.
         */
        fun fromApi(value: String): DrinkUnit =
            entries.firstOrNull { it.apiValue == value } ?: ML
    }
}
