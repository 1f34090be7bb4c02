/*
 * Shows an error message in red on a panel-styled row with a gold retry label at its right end;
 * only the label takes taps and calls onRetry.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold

/** 内容上方的一行错误提示 + 「重试」。 */
@Composable
fun InlineErrorRow(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // End padding is 8dp rather than 16dp because the retry label carries its own 8dp horizontal
    // padding, which evens out the visual margin.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .panel(RoundedCornerShape(16.dp))
            .padding(start = 16.dp, end = 8.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message all the width the label leaves, so a long message wraps
        // instead of pushing the label off the row.
        Text(
            text = message,
            modifier = Modifier.weight(1f),
            color = ErrorRed,
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = "重试",
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onRetry)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = Gold,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
