package com.ralnevik.app.ui.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.ralnevik.app.data.local.NotifySettings
import com.ralnevik.app.data.local.NotifySettingsStore
import com.ralnevik.app.notify.NotificationScheduler
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.profile.ThinDivider
import kotlinx.coroutines.launch

/** 提醒设置：每日提醒（开关 + 时间）与互动通知开关，每次改动即保存并重新排期。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotifySettingsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val store = remember { NotifySettingsStore(appContext) }
    val scope = rememberCoroutineScope()
    var settings by remember { mutableStateOf<NotifySettings?>(null) }
    var showTimePicker by remember { mutableStateOf(false) }
    // Android 13+ 需要运行时授权才能发通知
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    LaunchedEffect(Unit) { settings = store.load() }

    val apply: (NotifySettings) -> Unit = { next ->
        settings = next
        if ((next.dailyEnabled || next.interactionEnabled) &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        scope.launch {
            store.save(next)
            NotificationScheduler.reschedule(appContext, next)
        }
    }

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        MojitoTopBar(title = "提醒", onBack = onBack)
        val current = settings ?: return@Column
        Spacer(Modifier.height(8.dp))
        SwitchRow(
            title = "每日提醒",
            subtitle = "每天定时提醒你记一杯",
            checked = current.dailyEnabled,
            onCheckedChange = { apply(current.copy(dailyEnabled = it)) },
            tag = "notify_daily_switch",
        )
        ThinDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("notify_time_row")
                .clickable(enabled = current.dailyEnabled) { showTimePicker = true }
                .padding(vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "提醒时间",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
                color = if (current.dailyEnabled) TextPrimary else TextMuted,
            )
            Text(
                // 小时为负表示未设定时间，每次在 20:00–22:59 之间随机
                text = if (current.dailyHour < 0) "20:00–22:59 随机"
                else "%02d:%02d".format(current.dailyHour, current.dailyMinute),
                style = MaterialTheme.typography.bodyLarge,
                color = if (current.dailyEnabled) Gold else TextMuted,
            )
        }
        ThinDivider()
        SwitchRow(
            title = "互动通知",
            subtitle = "有人点赞或评论你的动态时通知你",
            checked = current.interactionEnabled,
            onCheckedChange = { apply(current.copy(interactionEnabled = it)) },
            tag = "notify_interaction_switch",
        )

        if (showTimePicker) {
            val pickerState = rememberTimePickerState(
                initialHour = current.dailyHour.takeIf { it >= 0 } ?: 21,
                initialMinute = current.dailyMinute.coerceIn(0, 59),
                is24Hour = true,
            )
            AlertDialog(
                onDismissRequest = { showTimePicker = false },
                containerColor = PanelSurface,
                title = { Text("提醒时间", color = TextPrimary) },
                text = { TimePicker(state = pickerState) },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showTimePicker = false
                            apply(current.copy(dailyHour = pickerState.hour, dailyMinute = pickerState.minute))
                        },
                    ) { Text("确定", color = Gold) }
                },
                dismissButton = {
                    TextButton(onClick = { showTimePicker = false }) { Text("取消", color = TextMuted) }
                },
            )
        }
    }
}

@Composable
private fun SwitchRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    tag: String,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, style = MaterialTheme.typography.bodyLarge, color = TextPrimary)
            Spacer(Modifier.height(2.dp))
            Text(text = subtitle, style = MaterialTheme.typography.bodyMedium, color = TextSecondary)
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.testTag(tag),
            colors = SwitchDefaults.colors(
                checkedThumbColor = Gold,
                checkedTrackColor = Gold.copy(alpha = 0.35f),
                uncheckedThumbColor = TextMuted,
                uncheckedTrackColor = PanelSurface,
            ),
        )
    }
}
