package com.ralnevik.app.ui.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays the stats sections out in two columns side by side when the available
// width is at least 600dp, and stacked in a single column otherwise.
@Composable
private fun BoxWithConstraintsScope.StatsSectionsContent(state: StatsUiState) {
    // 600dp is the only breakpoint, so a width of exactly 600dp already gets the two-column
    // layout.
    val wide = maxWidth >= 600.dp
    // Each section is wrapped in a lambda so both layouts can place the same four sections without
    // repeating their titles and contents.
    val trend: @Composable () -> Unit =
        { Section("每日摄入") { TrendBlock(state.summary?.series ?: emptyList()) } }
    val category: @Composable () -> Unit =
        { Section("品类构成") { CategoryBlock(state.slices) } }
    val location: @Composable () -> Unit =
        { Section("常去的店") { LocationBlock(state.locations) } }
    val calendar: @Composable () -> Unit =
        { Section("饮酒日历") { CalendarBlock(state.calendar) } }
    val gap = 26.dp
    if (wide) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Equal weights split the row evenly: at 624dp, after the 24dp spacing, each column
            // gets 300dp.
            Column(Modifier.weight(1f)) {
                trend()
                Spacer(Modifier.height(gap))
                location()
            }
            Column(Modifier.weight(1f)) {
                category()
                Spacer(Modifier.height(gap))
                calendar()
            }
        }
    } else {
        // Stacked order is trend, category, location, calendar, whereas the wide layout pairs
        // trend with location on the left.
        Column(Modifier.fillMaxWidth()) {
            trend()
            Spacer(Modifier.height(gap))
            category()
            Spacer(Modifier.height(gap))
            location()
            Spacer(Modifier.height(gap))
            calendar()
        }
    }
}
