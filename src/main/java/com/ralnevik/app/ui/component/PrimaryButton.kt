/*
 * Wraps a Material Button at full width and 54dp high, gold with dark text, and adds a leading
 * spinner while loading or a leading icon otherwise. Loading also disables the button, so taps
 * during a pending action do not reach onClick, and the disabled colours apply.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.ralnevik.app.theme.Bg
import com.ralnevik.app.theme.ButtonCorner
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.SurfaceRaised
import com.ralnevik.app.theme.TextMuted

/** 金色主按钮（整行宽）；loading 时显示转圈并不可点。 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: ImageVector? = null,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp),
        enabled = enabled && !loading,
        shape = ButtonCorner,
        colors = ButtonDefaults.buttonColors(
            containerColor = Gold,
            contentColor = Bg,
            disabledContainerColor = SurfaceRaised,
            disabledContentColor = TextMuted,
        ),
    ) {
        // Loading takes precedence over icon: with both set, only the spinner shows.
        if (loading) {
            // The spinner is gold because loading always puts the button in its disabled state,
            // where the container is SurfaceRaised rather than gold.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Gold,
                strokeWidth = 2.dp,
            )
            Spacer(Modifier.width(10.dp))
        } else if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        // The label shows in every state, after whichever leading element was chosen.
        Text(text, style = MaterialTheme.typography.labelLarge)
    }
}
