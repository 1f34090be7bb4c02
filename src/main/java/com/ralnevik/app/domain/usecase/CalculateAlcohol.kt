package com.ralnevik.app.domain.usecase

import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.DrinkUnit
import kotlin.math.roundToInt

/**
 * 本地酒精量估算（仅用于表单预览，保存后以服务端数值为准）。
 *
 * 纯酒精克数 = 饮用量(ml) × 酒精度(%) / 100 × 0.8，
 * 0.8 g/ml 取乙醇密度 0.789 的约数（国内膳食指南的算法）。
 */
object CalculateAlcohol {

    /** 乙醇密度，g/ml（0.789 取整为 0.8）。 */
    const val ETHANOL_DENSITY = 0.8

    /** 一两 = 50 g，按 50 ml 计。 */
    const val LIANG_ML = 50

    /** 目录未给杯量时按大类取默认一杯的容量（ml）。 */
    fun defaultCupMl(category: DrinkCategory): Double = when (category) {
        DrinkCategory.WINE -> 150.0
        DrinkCategory.BEER -> 330.0
        DrinkCategory.SPIRIT -> 30.0
        DrinkCategory.COCKTAIL -> 150.0
        DrinkCategory.OTHER -> 100.0
    }

    /**
     * 实际饮用容量（ml，四舍五入）：ml 按数量，两 × 50，杯 × 杯量 [cupMl]，瓶 × 每瓶容量 [unitVolumeMl]。
     */
    fun volumeMl(quantity: Double, unit: DrinkUnit, cupMl: Double, unitVolumeMl: Int): Int {
        val ml = when (unit) {
            DrinkUnit.ML -> quantity
            DrinkUnit.LIANG -> quantity * LIANG_ML
            DrinkUnit.CUP -> quantity * cupMl
            DrinkUnit.BOTTLE -> quantity * unitVolumeMl
        }
        // roundToInt throws on NaN (e.g. typed "NaN"); treat it as nothing drunk.
        return if (ml.isNaN()) 0 else ml.roundToInt()
    }

    /** 纯酒精克数；[abv] 为百分比（如 52.0）。 */
    fun grams(abv: Double, volumeMl: Int): Double = volumeMl * abv / 100.0 * ETHANOL_DENSITY

    /** 各品目克数之和。 */
    fun total(grams: List<Double>): Double = grams.sum()
}
