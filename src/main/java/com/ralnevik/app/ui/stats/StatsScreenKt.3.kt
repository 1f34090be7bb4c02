package com.ralnevik.app.ui.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.cardCorner
import com.ralnevik.app.theme.gold
import com.ralnevik.app.theme.metricUnitStyle
import com.ralnevik.app.theme.textMuted
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.panel
import java.util.Locale

// Totals card: the grams figure, daily average and record counts,
// or a progress indicator while the summary is still loading.
@Composable
private fun SummaryCard(state: StatsUiState) {
    val summary = state.summary
    Column(
        modifier = Modifier.fillMaxWidth().panel(cardCorner).padding(horizontal = 24.dp, vertical = 20.dp),
    ) {
        CapsLabel("合计摄入")
        Spacer(Modifier.height(6.dp))
        // The spinner shows only when there is no summary yet and loading is on; a stale summary
        // stays visible during a reload, and a null summary with loading off falls through to
        // zeros.
        if (summary == null && state.loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = gold,
                strokeWidth = 2.dp,
            )
        } else {
            // Bottom alignment lets the smaller unit sit on the baseline of the large figure; the
            // unit's bottom padding lifts it to match.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    text = String.format(Locale.US, "%.1f", summary?.totalGrams ?: 0.0),
                    style = MaterialTheme.typography.displayMedium,
                    color = gold,
                )
                Spacer(Modifier.width(4.dp))
                Text(
                    text = "g",
                    style = metricUnitStyle,
                    color = gold,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
            }
            Spacer(Modifier.height(6.dp))
            // Each missing field defaults to zero, so a null summary reads "0.0 g", "0" records
            // and "0" days.
            Text(
                text = "日均 ${String.format(Locale.US, "%.1f", summary?.dailyAvg ?: 0.0)} g · " +
                    "记录 ${summary?.recordCount ?: 0} 条 · 有记录 ${summary?.activeDays ?: 0} 天",
                style = MaterialTheme.typography.bodyMedium,
                color = textMuted,
            )
        }
    }
}
