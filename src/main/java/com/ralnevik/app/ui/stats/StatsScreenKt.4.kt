package com.ralnevik.app.ui.stats

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.cardCorner
import com.ralnevik.app.theme.textMuted
import com.ralnevik.app.theme.textPrimary
import com.ralnevik.app.ui.component.panel
import java.time.LocalDate
import java.util.Locale

// Small text helpers used by the stats sections: section labels, the empty-state hint
// and short date formatting.
@Composable
private fun SectionLabel(text: String) {
    Text(text, color = textPrimary, style = MaterialTheme.typography.bodyLarge)
}

@Composable
private fun EmptyHint(text: String) {
    // The panel is padded after it is drawn, so the 28dp sits inside the card.
    Box(
        Modifier.fillMaxWidth().panel(cardCorner).padding(vertical = 28.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = textMuted, style = MaterialTheme.typography.bodyMedium)
    }
}

// Formats an ISO date as month/day; returns the input unchanged if it can't be parsed.
private fun shortDate(iso: String): String = try {
    // LocalDate.parse takes only yyyy-MM-dd; a timestamp or empty string throws, and the catch
    // returns it as-is.
    val d = LocalDate.parse(iso)
    // Locale.US keeps the digits ASCII whatever the device locale is; no zero padding, so
    // 2024-03-05 gives "3/5" and the year is dropped.
    String.format(Locale.US, "%d/%d", d.monthValue, d.dayOfMonth)
} catch (e: Throwable) { iso }
