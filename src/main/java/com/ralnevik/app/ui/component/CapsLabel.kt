/*
 * Renders one line of text in CapsLabelStyle, muted by default; the caller can pass another color
 * or a modifier, and both go straight to Text.
 */
package com.ralnevik.app.ui.component

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ralnevik.app.theme.CapsLabelStyle
import com.ralnevik.app.theme.TextMuted

@Composable
fun CapsLabel(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = TextMuted,
) {
    Text(
        text = text,
        color = color,
        style = CapsLabelStyle,
        modifier = modifier,
    )
}
