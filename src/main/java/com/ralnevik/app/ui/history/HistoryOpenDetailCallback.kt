/*
 * Zero-argument callback that passes this record's id to the supplied open-detail handler.
 */
package com.ralnevik.app.ui.history

import com.ralnevik.app.domain.model.DrinkRecord

internal class HistoryOpenDetailCallback(
    private val onOpenDetail: (Long) -> Unit,
    private val record: DrinkRecord,
) : () -> Unit {
    override fun invoke() {
        onOpenDetail(record.id)
    }
}
