package com.ralnevik.app.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralnevik.app.domain.model.CategorySlice
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.MatchaPrimary
import com.ralnevik.app.theme.MatchaSoft
import com.ralnevik.app.theme.StatsCaffeine
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.theme.TextTertiary
import com.ralnevik.app.theme.cardCorner
import com.ralnevik.app.ui.component.panel
import java.time.LocalDate
import java.util.Locale

private val WeekdayLabels = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * DayOfWeek.value runs 1 (Monday) to 7 (Sunday), so subtracting 1 indexes the Monday-first label
 * list; a null date shows "-".
 */
private fun weekdayLabel(date: LocalDate?): String =
    date?.let { "周" + WeekdayLabels[it.dayOfWeek.value - 1] } ?: "-"

@Composable
private fun CategoryBlock(slices: List<CategorySlice>) {
    if (slices.isEmpty()) {
        EmptyHint("这段时间还没有可分析的记录")
        return
    }
    val total = slices.sumOf { it.grams }
    Column(Modifier.fillMaxWidth().panel(cardCorner).padding(20.dp)) {
        // Stacked bar, each slice sized by its share of the total grams
        Row(Modifier.fillMaxWidth().height(10.dp).clip(RoundedCornerShape(5.dp))) {
            // Weights come from grams / total, so a zero or negative total would divide badly; one
            // neutral full-width bar is drawn instead.
            if (total <= 0.0) {
                Box(Modifier.weight(1f).fillMaxHeight().background(Hairline))
            } else {
                slices.forEachIndexed { index, slice ->
                    Box(
                        Modifier
                            .weight((slice.grams / total).toFloat().coerceAtLeast(0.001f))
                            .fillMaxHeight()
                            .background(SliceColors[index % SliceColors.size])
                    )
                }
            }
        }
        Spacer(Modifier.height(18.dp))
        // Legend, two slices per row
        slices.chunked(2).forEachIndexed { rowIndex, pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                pair.forEachIndexed { columnIndex, slice ->
                    val color = SliceColors[(rowIndex * 2 + columnIndex) % SliceColors.size]
                    Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(7.dp).clip(RoundedCornerShape(4.dp)).background(color))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            slice.label,
                            Modifier.weight(1f),
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            String.format(Locale.US, "%.0f%%", slice.percent),
                            color = TextPrimary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // A lone last slice would otherwise stretch across the whole row; the weighted
                // spacer keeps it at half width, aligned with the rows above.
                if (pair.size == 1) {
                    Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Colours repeat after four slices, so slices 0 and 4 share a colour.
 */
private val SliceColors = listOf(MatchaSoft, MatchaPrimary, StatsCaffeine, TextSecondary)

@Composable
private fun EmptyHint(s: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        Text(s, color = TextTertiary, style = MaterialTheme.typography.bodySmall)
    }
}
