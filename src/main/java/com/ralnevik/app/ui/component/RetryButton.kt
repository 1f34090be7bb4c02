/*
 * A pill-shaped outlined button with a deep gold border and gold text that calls onClick when
 * tapped; the caller's modifier goes straight to the OutlinedButton.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.GoldDeep
import com.ralnevik.app.theme.PillCorner

/** 小号描边「重试」按钮。 */
@Composable
fun RetryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Contents are padded 22dp sideways and 8dp vertically in place of the button's default
    // padding.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier,
        shape = PillCorner,
        border = BorderStroke(1.dp, GoldDeep),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = Gold),
        contentPadding = PaddingValues(horizontal = 22.dp, vertical = 8.dp),
    ) {
        Text("重试", style = MaterialTheme.typography.bodyMedium)
    }
}
