package com.ralnevik.app.ui.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralnevik.app.domain.model.DayPoint
import com.ralnevik.app.theme.cardCorner
import com.ralnevik.app.theme.gold
import com.ralnevik.app.theme.panelSurface
import com.ralnevik.app.theme.textMuted
import com.ralnevik.app.ui.component.panel
import java.time.LocalDate
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

// Calendar block that draws the month's daily intake as a Monday-first grid;
// darker cells mean more intake relative to the month's highest day.
@Composable
private fun CalendarBlock(list: List<DayPoint>) {
    if (list.isEmpty()) { EmptyHint("本月还没有记录"); return }
    // Floor of 1.0 keeps the ratio finite when every day is zero.
    val maxG = list.maxOf { it.grams }.coerceAtLeast(1.0)
    // The grid assumes the list starts on the first shown day; an unparseable date draws nothing
    // at all.
    val first = runCatching { LocalDate.parse(list.first().date) }.getOrNull() ?: return
    // Monday is 1 in java.time, so a month starting on Thursday (4) gets 3 blank leading cells.
    val leading = (first.dayOfWeek.value - 1)
    val totalCells = leading + list.size
    // Ceiling division by 7, e.g. 3 leading + 30 days = 33 cells gives 5 rows.
    val rows = (totalCells + 6) / 7
    Column(
        modifier = Modifier.fillMaxWidth().panel(cardCorner).padding(16.dp),
    ) {
        Row(Modifier.fillMaxWidth()) {
            listOf("一", "二", "三", "四", "五", "六", "日").forEach { d ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                    Text(d, color = textMuted, style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        (0 until rows).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                (0 until 7).forEach { col ->
                    val idx = row * 7 + col - leading
                    Box(
                        modifier = Modifier.weight(1f).aspectRatio(1f).padding(2.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Zero-gram days keep a plain surface instead of the faintest gold.
                        if (idx in list.indices) {
                            val p = list[idx]
                            // Square root lifts small days so they stay visible: a day at a
                            // quarter of the peak gets a = 0.5, alpha 0.16 + 0.66 × 0.5 = 0.49;
                            // the peak day gets 0.82.
                            val a = sqrt(p.grams / maxG).toFloat().coerceIn(0f, 1f)
                            Box(
                                Modifier.fillMaxSize().clip(RoundedCornerShape(5.dp))
                                    .background(if (p.grams > 0) gold.copy(alpha = 0.16f + 0.66f * a) else panelSurface),
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Text("${first.year} 年 ${first.monthValue} 月 · 颜色越深摄入越多", color = textMuted, style = MaterialTheme.typography.labelMedium)
    }
}
