package com.ralnevik.app.ui.stats

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.ralnevik.app.domain.model.DayPoint
import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.GoldBright
import com.ralnevik.app.theme.GoldDeep
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.ui.component.panel
import java.time.LocalDate
import java.util.Locale
import kotlin.math.min
import kotlin.math.sqrt

// Bar chart of grams per day, with weekday labels for short ranges or the first and last date otherwise.
@Composable
private fun TrendBlock(points: List<DayPoint>) {
    if (points.isEmpty()) {
        EmptyHint("这段时间还没有记录")
        return
    }
    // Floor of 1.0 keeps the later division defined when every day is zero or negative; the "最高"
    // label then reads 1.0 rather than the true maximum.
    val maxGrams = points.maxOf { it.grams }.coerceAtLeast(1.0)
    // Seven or fewer points get one weekday label per bar; longer ranges show only the first and
    // last date.
    val showWeekdays = points.size <= 7
    // Read once per composition, so the today highlight can lag if the screen stays up past
    // midnight without recomposing.
    val today = LocalDate.now()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .panel(shape = CardCorner)
            .padding(16.dp),
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(150.dp),
        ) {
            // Each point owns an equal slot of the width, and the bar is centred in it, so bar
            // positions line up with the weight(1f) label boxes below.
            val slot = size.width / points.size
            // A bar fills 42% of its slot but is capped at 18dp, so a week of data doesn't draw
            // fat bars.
            val barWidth = min(0.42f * slot, 18.dp.toPx())
            points.forEachIndexed { index, point ->
                // Square-root scale of the day's grams relative to the maximum.
                val ratio = sqrt(point.grams / maxGrams).toFloat()
                // A zero or negative day draws no bar; a positive day is held to at least 3dp so
                // it is never lost among the empty stubs.
                val barHeight = if (point.grams <= 0.0) {
                    0f
                } else {
                    (ratio * size.height).coerceAtLeast(3.dp.toPx())
                }
                val centerX = (index + 0.5f) * slot
                if (barHeight > 0f) {
                    val radius = barWidth / 2f
                    drawRoundRect(
                        brush = Brush.verticalGradient(listOf(GoldBright, GoldDeep)),
                        topLeft = Offset(centerX - radius, size.height - barHeight),
                        size = Size(barWidth, barHeight),
                        cornerRadius = CornerRadius(radius, radius),
                    )
                } else {
                    // Empty days get a faint placeholder stub.
                    drawRoundRect(
                        color = Gold.copy(alpha = 0.14f),
                        topLeft = Offset(centerX - barWidth / 2f, size.height - 3.dp.toPx()),
                        size = Size(barWidth, 3.dp.toPx()),
                        cornerRadius = CornerRadius(1.5.dp.toPx(), 1.5.dp.toPx()),
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(8.dp))
        if (showWeekdays) {
            Row(modifier = Modifier.fillMaxWidth()) {
                points.forEach { point ->
                    val date = runCatching { LocalDate.parse(point.date) }.getOrNull()
                    val isToday = date == today
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = weekdayLabel(date),
                            color = if (isToday) Gold else TextMuted,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text(
                    text = shortDate(points.first().date),
                    color = TextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    text = shortDate(points.last().date),
                    color = TextMuted,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        // Locale.US keeps the decimal point a dot whatever the device locale.
        Text(
            text = "最高 " + String.format(Locale.US, "%.1f", maxGrams) + " g",
            color = TextMuted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
