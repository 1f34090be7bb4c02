package com.ralnevik.app.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.hairline
import com.ralnevik.app.ui.component.TabItem

/**
 * Places a label, a fixed 12dp gap, then the caller's content in the enclosing layout.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    SectionLabel(title)
    Spacer(Modifier.height(12.dp))
    content()
}

@Composable
private fun PeriodSelector(selected: StatsPeriod, onSelect: (StatsPeriod) -> Unit) {
    Column {
        // Scroll horizontally rather than clip.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // One tab per StatsPeriod entry, in declaration order; selection compares by equality,
            // so exactly one tab shows selected when selected is one of the entries.
            StatsPeriod.entries.forEach { tabPeriod ->
                TabItem(tabPeriod.label, tabPeriod == selected) { onSelect(tabPeriod) }
            }
        }
        Spacer(Modifier.height(6.dp))
        // The 1dp hairline spans full width beneath the scrolling row, so it stays fixed while
        // tabs scroll.
        Box(Modifier.fillMaxWidth().height(1.dp).background(hairline))
    }
}
