/*
 * Shows a two-button confirmation dialog with the caller's title, message and confirm label.
 * Confirm calls onConfirm, while the cancel button and any dismiss request both call onDismiss.
 * The dialog never hides itself, so the caller must stop showing it from those callbacks.
 */
package com.ralnevik.app.ui.component

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary

/** 二次确认弹窗（删除、放弃等）：确认键红色，取消键弱化；点外部或返回等同取消。 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    confirmText: String = "删除",
) {
    // The cancel label is a shared top-level lambda, while the red confirm label is built from
    // confirmText on each call.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmText, color = ErrorRed)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = confirmDialogCancelButton)
        },
        title = {
            Text(title, color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
        },
        text = {
            Text(message, color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
        },
        containerColor = PanelSurface,
        titleContentColor = TextPrimary,
        textContentColor = TextSecondary,
    )
}
