/*
 * Draws a row of five star icons for a rating, filling stars up to the given value in gold and
 * leaving the rest as muted outlines; when interactive, tapping a star reports its 1-based
 * position through onChange.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.ui.icon.starIcon

/**
 * Built once on first use and shared by every star row.
 */
private val StarFilled: ImageVector by lazy { starIcon(filled = true) }
private val StarOutline: ImageVector by lazy { starIcon(filled = false) }

@Composable
fun StarRating(
    value: Int?,
    onChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    starSize: Dp = 28.dp,
    interactive: Boolean = true,
) {
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(starSize / 4),
        modifier = modifier,
    ) {
        for (i in 1..5) {
            // A null value leaves all five stars outlined; a value of 3 fills stars 1 to 3.
            val filled = value != null && i <= value
            val icon = if (filled) StarFilled else StarOutline
            val tint = if (filled) Gold else TextMuted
            // Non-interactive stars get no click handler and no content description.
            val mod = Modifier.size(starSize).then(
                if (interactive) Modifier.clickable { onChange(i) } else Modifier
            )
            Icon(
                imageVector = icon,
                contentDescription = if (interactive) "$i 星" else null,
                tint = tint,
                modifier = mod,
            )
        }
    }
}
