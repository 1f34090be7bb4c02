/*
 * Models one drink entry being edited in a record form, keeping user input as raw text and
 * resolving the effective values whenever they are read. Resolved properties prefer the linked
 * catalog item and fall back to the typed fields, and their results feed CalculateAlcohol to get
 * the consumed volume and alcohol grams. isValid checks these derived values against fixed limits,
 * and signature joins the key fields into one colon-separated string.
 */
package com.ralnevik.app.ui.record

import android.net.Uri
import com.ralnevik.app.domain.model.DrinkCatalogItem
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.DrinkUnit
import com.ralnevik.app.domain.usecase.CalculateAlcohol

/**
 * 一条饮用记录：要么引用目录（catalogItem != null，名称分类度数来自目录），
 * 要么手动输入（catalogItem == null，度数必填）。
 */
data class EditableItem(
    val key: Long = nextKey(),
    val catalogItem: DrinkCatalogItem? = null,
    val name: String = "",
    val category: DrinkCategory = DrinkCategory.SPIRIT,
    val abvText: String = "",
    val quantityText: String = "1",
    val unit: DrinkUnit = DrinkUnit.CUP,
    val unitVolumeText: String = "",
    /** 照片地址；空串表示没有。 */
    val photoUrl: String = "",
    /** 本地选中的照片。 */
    val photoUri: Uri? = null,
    val photoUploading: Boolean = false,
    val photoError: Boolean = false,
) {
    val nameResolved: String get() = catalogItem?.name ?: name
    val categoryResolved: DrinkCategory get() = catalogItem?.category ?: category
    /**
     * A catalog abv always wins; blank or unparsable abvText such as "abc" becomes 0.0, which
     * isValid rejects for manual entries.
     */
    val abv: Double get() = catalogItem?.abv ?: (abvText.toDoubleOrNull() ?: 0.0)
    /**
     * An unparsable quantity becomes 0.0, so volumeMl is computed from zero drinks.
     */
    val quantity: Double get() = quantityText.toDoubleOrNull() ?: 0.0
    /**
     * Without a catalog item, cup size comes from the per-category default in CalculateAlcohol.
     */
    val cupMl: Double get() = catalogItem?.cupMl ?: CalculateAlcohol.defaultCupMl(categoryResolved)

    /** 目录条目带出的默认容量；手动输入为 0。 */
    val defaultVolumeMl: Int get() = catalogItem?.defaultVolumeMl ?: 0

    /** 填写的单位容量(ml)；无效或留空时为 null。 */
    val typedUnitVolumeMl: Int? get() = unitVolumeText.toDoubleOrNull()?.toInt()?.takeIf { it > 0 }

    /** 填写的单位容量(ml)；无效或留空时用默认容量。 */
    val unitVolumeMl: Int
        get() = typedUnitVolumeMl ?: defaultVolumeMl

    /** 实际饮用容量(ml)。 */
    val volumeMl: Int get() = CalculateAlcohol.volumeMl(quantity, unit, cupMl, unitVolumeMl)

    /**
     * Recomputed on every read, so edits to abvText, quantityText, unit or unitVolumeText show up
     * at once.
     */
    val grams: Double get() = CalculateAlcohol.grams(abv, volumeMl)

    /** 手动输入、度数未填时需要用户补充。 */
    val needsAbv: Boolean get() = catalogItem == null && (abvText.isBlank() || abv <= 0.0)

    /** 名称必填；手动输入须有度数，瓶子须有容量，容量与数量不得超限。 */
    fun isValid(): Boolean =
        nameResolved.isNotBlank() &&
            (catalogItem != null || abv > 0.0) &&
            abv in 0.0..100.0 &&
            (unit != DrinkUnit.BOTTLE || unitVolumeMl > 0) &&
            volumeMl in 1..10_000 &&
            quantity <= 100.0

    /** 各字段拼接成的签名。 */
    val signature: String
        get() = listOf(
            catalogItem?.id?.toString() ?: name,
            categoryResolved.apiValue,
            abvText, quantityText, unit.apiValue, unitVolumeText, photoUrl, (photoUri?.toString() ?: ""),
        ).joinToString(":")

    companion object {
        private var counter = 0L

        // Each call returns the previous value plus one, so keys start at 1 in a fresh process and
        // restart after it ends.
        fun nextKey(): Long {
            counter += 1L
            return counter
        }
    }
}
