/*
 * Two public dialogs, a health notice and an about box, each pass a title, a confirm label and
 * composable body content to one private InfoDialog, which draws them in a themed Material3
 * AlertDialog. The confirm button, an outside tap and a back press all call the same onDismiss, so
 * the caller holds the visibility state and must stop composing the dialog there.
 */
package com.ralnevik.app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary

@Composable
fun HealthNoticeDialog(onDismiss: () -> Unit) {
  InfoDialog(
    title = "关于饮酒",
    confirm = "知道了",
    onDismiss = onDismiss,
    body = healthNoticeText,
  )
}

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
  InfoDialog(
    title = "关于酒志",
    confirm = "好",
    onDismiss = onDismiss,
    body = aboutText,
  )
}

@Composable
private fun InfoDialog(
  title: String,
  confirm: String,
  onDismiss: () -> Unit,
  body: @Composable () -> Unit,
) {
  AlertDialog(
    onDismissRequest = onDismiss,
    confirmButton = {
      TextButton(onClick = onDismiss) {
        Text(confirm, color = Gold)
      }
    },
    title = {
      Text(title, color = TextPrimary, style = MaterialTheme.typography.headlineSmall)
    },
    text = {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // body runs inside a top-start Column, so multiple Text calls it emits stack vertically.
        body()
      }
    },
    containerColor = PanelSurface,
    titleContentColor = TextPrimary,
    textContentColor = TextSecondary,
  )
}
