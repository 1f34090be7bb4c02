/*
 * Draws a single-line tappable pill whose fill, border and text colour all switch on active: faint
 * gold tint, gold border and gold text when active, otherwise transparent, hairline and secondary
 * grey.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.PillCorner
import com.ralnevik.app.theme.TextSecondary

/** 胶囊筛选按钮：选中时金色描边 + 金字，否则细线 + 灰字。 */
@Composable
fun FilterPill(
    label: String,
    active: Boolean,
    onClick: () -> Unit,
) {
    // Clipping comes before background and clickable so both the tint and the press ripple stay
    // inside the pill shape, and padding comes last so the whole padded area takes taps.
    Text(
        text = label,
        modifier = Modifier
            .clip(PillCorner)
            .background(if (active) Gold.copy(alpha = 0.12f) else Color.Transparent)
            .border(1.dp, if (active) Gold else Hairline, PillCorner)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        color = if (active) Gold else TextSecondary,
        style = MaterialTheme.typography.bodyMedium,
        maxLines = 1,
    )
}
