/*
 * Holds the record screen's state as one immutable value: form fields, the list of drink items,
 * and flags for loading, submitting and saving. Derived properties compute the total grams,
 * whether submitting is allowed, and which item is being picked or used for photos. A text
 * signature of all inputs is compared with a stored baseline to detect unsaved changes.
 */
package com.ralnevik.app.ui.record

import com.ralnevik.app.domain.usecase.CalculateAlcohol
import java.time.Instant

data class RecordUiState(
    val drankAt: Instant = Instant.now(),
    val locationName: String = "",
    val note: String = "",
    val rating: Int? = null,
    val mood: Int? = null,
    val companions: List<String> = emptyList(),
    val companionInput: String = "",
    val items: List<EditableItem> = listOf(EditableItem()),
    val pickingForItemKey: Long? = null,
    val submitting: Boolean = false,
    val errorMessage: String? = null,
    val saved: Boolean = false,
    // 編集中の既存記録のID。新規の場合は null。
    val editingId: Long? = null,
    val loading: Boolean = false,
    // 基準となる署名。現在の署名との差分で「未保存の変更」を検知する。
    val baselineSignature: String = "",
    // 下書きが復元された場合 true。
    val draftRestored: Boolean = false,
) {
    /**
     * Sums each item's grams through CalculateAlcohol.total.
     */
    val totalGrams: Double get() = CalculateAlcohol.total(items.map { it.grams })
    /**
     * Needs at least one item, and every item must pass isValid.
     */
    val canSubmit: Boolean get() = !loading && !submitting && !photoUploading && items.isNotEmpty() && items.all { it.isValid() }
    /**
     * Null when no key is set or no item has that key.
     */
    val pickingItem: EditableItem? get() = pickingForItemKey?.let { k -> items.find { it.key == k } }
    // 写真操作には先頭の品目を使う。
    val photoItem: EditableItem? get() = items.firstOrNull()
    val photoUploading: Boolean get() = items.any { it.photoUploading }

    // 全入力値の署名。変更検知（ダーティ判定）に使う。
    val signature: String get() = buildString {
        // Fields are joined with '|' and each item's signature ends with ';', so any edit to a
        // field or item changes the string.
        append(drankAt.toEpochMilli()).append('|')
        append(locationName).append('|')
        append(note).append('|')
        append(rating).append('|')
        append(mood).append('|')
        append(companions.joinToString(",")).append('|')
        append(companionInput).append('|')
        items.forEach { append(it.signature).append(';') }
    }

    // ロード中でなく、かつ入力がベースラインから変わっている場合のみ true。
    val isDirty: Boolean get() = !loading && signature != baselineSignature
}
