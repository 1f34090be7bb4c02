package com.ralnevik.app.ui.history

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnevik.app.domain.model.DrinkRecord
import com.ralnevik.app.theme.hairline
import com.ralnevik.app.ui.component.RecordCard

/**
 * Renders one history row: the record card followed by a one-dp hairline divider.
 */
private class HistoryItemContent(
    private val items: List<DrinkRecord>,
    private val onOpenDetail: (Long) -> Unit,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        p1: LazyItemScope,
        p2: Int
    ) {
        // The index must be within items; the receiver scope is unused.
        val record =  items.get(p2)
        RecordCard(
            record = record,
            onClick = HistoryOpenDetailCallback(onOpenDetail, record),
        )
        // Drawn after every row, including the last, so the list always ends with a divider.
        Box(Modifier.fillMaxWidth().height(1.dp).background(hairline))
    }
}
