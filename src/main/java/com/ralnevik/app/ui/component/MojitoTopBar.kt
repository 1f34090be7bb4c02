/*
 * Lays out a page header row with an optional circular back button, a one-line title that takes
 * the free width, and a trailing slot for actions. The back button and its 8dp gap appear only
 * when onBack is non-null, and trailing runs in the row's scope after the title.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.ui.icon.ArrowBackIcon

/** 页面顶栏：可选返回箭头 + 衬线标题 + 右侧操作区。 */
@Composable
fun MojitoTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    // The 64dp minimum keeps the bar the same height whether or not the back button and actions
    // are present.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            // The 36dp box is clipped to a circle before clickable, so the touch ripple is round
            // and larger than the 22dp icon.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = ArrowBackIcon,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = TextPrimary,
                )
            }
            Spacer(Modifier.width(8.dp))
        }
        // With weight(1f) the title shrinks before trailing does, and a long title is cut to one
        // line with an ellipsis.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            style = MaterialTheme.typography.headlineMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        trailing()
    }
}
