/*
 * Supplies the confirm and cancel button contents for the day-picker dialog.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted

/**
 * Confirm is shown in Gold so that it stands out against the muted cancel label.
 */
internal val dayPickerDialogConfirmButton: @Composable RowScope.() -> Unit =
    { Text("确定", color = Gold) }

@Suppress("ktlint:standard:property-naming")
internal val dayPickerDialogCancelButton: @Composable RowScope.() -> Unit =
    { Text("取消", color = TextMuted) }
