package com.ralnevik.app.ui.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import com.ralnevik.app.theme.gold
import com.ralnevik.app.theme.panelSurface
import com.ralnevik.app.theme.textPrimary
import com.ralnevik.app.theme.textSecondary

@Composable
fun HealthNoticeDialog(onDismiss: () -> Unit) {
  InfoDialog(
    title = "关于饮酒",
    confirm = "知道了",
    onDismiss = onDismiss,
  ) {
    Text(
      text = "酒宴鸡尾酒风格库与互动体验可多人围观。真实在场饮酒仍需量力而行；" +
        "若涉及未成年人、孕期或基础健康状况，请以少饮、不饮或遵医嘱为先。",
      color = textSecondary,
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
  InfoDialog(
    title = "关于酒志",
    confirm = "好",
    onDismiss = onDismiss,
  ) {
    Text(text = "版本 1.0")
    Text(
      text = "用于记录与浏览鸡尾酒配方、自定义口味与派对互动。",
      color = textSecondary,
    )
    // This Text has no color of its own, so it is drawn in textSecondary from the dialog.
    Text(text = "数据保存在你的设备本地（Room）。")
  }
}

/**
 * Both the confirm button and an outside tap or back press call onDismiss, so callers handle a
 * single close path.
 */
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
        Text(confirm, color = gold)
      }
    },
    title = {
      Text(title, color = textPrimary, style = MaterialTheme.typography.headlineSmall)
    },
    text = {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The Column stacks several body Texts vertically; Texts without an explicit color take
        // textSecondary from textContentColor.
        body()
      }
    },
    containerColor = panelSurface,
    titleContentColor = textPrimary,
    textContentColor = textSecondary,
  )
}
