/*
 * Provides the goal dialog's title and its save and cancel button labels as fixed composable
 * lambdas. The button labels are RowScope extensions, so they can be passed directly to a button's
 * content slot.
 */
package com.ralnevik.app.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary

internal object GoalDialogLabels {
    val monthGoalTitle: @Composable () -> Unit = {
        Text("本月目标", style = MaterialTheme.typography.headlineSmall, color = TextPrimary)
    }
    val saveButtonLabel: @Composable RowScope.() -> Unit = { Text("保存", color = Gold) }
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text("取消", color = TextMuted) }
}
