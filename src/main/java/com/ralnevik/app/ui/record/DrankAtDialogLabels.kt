/*
 * Holds fixed composable labels for a dialog's actions and title. Forward actions (next, confirm)
 * are drawn in Gold and backward ones in TextMuted. Each lambda is stored once in the object, so
 * callers reuse the same instance.
 */
package com.ralnevik.app.ui.record

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary

internal object DrankAtDialogLabels {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons such as TextButton, so
     * these labels can be passed in directly.
     */
    internal val cancel: @Composable RowScope.() -> Unit = {
        Text("取消", color = TextMuted)
    }

    internal val next: @Composable RowScope.() -> Unit = {
        Text("下一步", color = Gold)
    }

    internal val previous: @Composable RowScope.() -> Unit = {
        Text("上一步", color = TextMuted)
    }

    internal val confirm: @Composable RowScope.() -> Unit = {
        Text("确定", color = Gold)
    }

    /**
     * This has no receiver, unlike the action labels, so it fits a plain composable title slot.
     */
    internal val timeTitle: @Composable () -> Unit = {
        Text("选择时间", color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
    }

}
