/*
 * Supplies the cancel-button content for a confirm dialog, drawn in the muted text color inside
 * RowScope.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralnevik.app.theme.TextMuted

internal val confirmDialogCancelButton: @Composable RowScope.() -> Unit = {
    Text("取消", color = TextMuted) }
