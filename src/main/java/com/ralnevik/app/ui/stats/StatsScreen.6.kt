package com.ralnevik.app.ui.stats

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnevik.app.domain.model.LocationStat
import com.ralnevik.app.theme.cardCorner
import com.ralnevik.app.theme.gold
import com.ralnevik.app.theme.textMuted
import com.ralnevik.app.theme.textPrimary
import com.ralnevik.app.ui.component.panel
import java.util.Locale

// Glass panel listing each visited location with its rank, name, visit count and grams.
@Composable
private fun LocationBlock(locations: List<LocationStat>) {
    // An empty list shows the hint instead of an empty panel, and returns before the panel is
    // built.
    if (locations.isEmpty()) { EmptyHint("记录里填了地点，这里才会有内容"); return }
    Column(
        Modifier
            .fillMaxWidth()
            .panel(cardCorner)
            .padding(vertical = 6.dp)
    ) {
        locations.forEachIndexed { i, stat ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Rank is 1-based from list position, so the caller's ordering decides who ranks
                // first; the fixed 22.dp width keeps names aligned up to two-digit ranks.
                Text((i + 1).toString(), color = textMuted, modifier = Modifier.width(22.dp), style = MaterialTheme.typography.bodyMedium)
                // Weight 1f lets the name take the leftover width, pushing visits and grams to the
                // right edge.
                Text(stat.name, color = textPrimary, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
                Text("${stat.visits} 次", color = textMuted, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.width(12.dp))
                // Locale.US keeps the decimal point a dot whatever the device locale, and %.1f
                // rounds to one place, so 12.345 grams shows as "12.3 g".
                Text("${String.format(Locale.US, "%.1f", stat.grams)} g", color = gold, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
