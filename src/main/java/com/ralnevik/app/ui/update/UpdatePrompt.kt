/*
 * Shows a update dialog that the user cannot dismiss, for the AwaitingConsent, Downloading and
 * Ready states, and draws nothing for any other state or for a silent download that has not
 * failed. UpdatePrompt picks the title, the body, the button labels and the close behaviour from
 * the state, and passes the body to DownloadStatus or InstallStatus. Every primary button calls
 * onInstall. When the manifest is forced, the close icon is hidden and the secondary button leaves
 * the app through findActivity instead of calling onDismiss.
 */
package com.ralnevik.app.ui.update

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.ui.component.LogoMark
import com.ralnevik.app.ui.component.PrimaryButton
import com.ralnevik.app.ui.icon.CloseIcon
import com.ralnevik.app.update.InstallIssue
import com.ralnevik.app.update.UpdateState

/**
 * All user actions leave through the two callbacks, and the dialog keeps no state of its own, so
 * what appears is decided entirely by the state passed in on each recomposition.
 */
@Composable
fun UpdatePrompt(
    state: UpdateState,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // 解析 manifest：仅 AwaitingConsent / Downloading / Ready 期间展示对话框
    val manifest = when (state) {
        is UpdateState.AwaitingConsent -> state.manifest
        is UpdateState.Downloading -> state.manifest
        is UpdateState.Ready -> state.manifest
        else -> return
    }
    // Computed once so the title and primary-button branches can test consent without repeating
    // the type check.
    val isConsent = state is UpdateState.AwaitingConsent
    // 静默下载期间（无错误）保持隐形；失败时仍然弹窗提示。
    if (state is UpdateState.Downloading && state.silent && state.error == null) return
    // A forced update removes every way of continuing without updating: there is no close icon,
    // and the secondary button quits instead of dismissing.
    val force = manifest.force

    // 取出 Activity 供"退出应用"按钮调用
    val context = LocalContext.current
    // Remembered per context so the same lambda is reused across recompositions; if no Activity is
    // found in the wrapper chain, the safe call makes the button do nothing.
    val onQuit: () -> Unit = remember(context) { { findActivity(context)?.finishAffinity() } }

    // Each title mirrors a primary-button label below. For example, Ready with NeedsPermission
    // gets the "one more step" title and the "continue install" button, so the two whens must be
    // changed together.
    val title =
        when {
            isConsent -> "发现新版本"
            state is UpdateState.Downloading -> if (state.error != null) "更新下载失败" else "正在下载更新"
            state is UpdateState.Ready ->
                when (state.installIssue) {
                    null -> "新版本已准备好"
                    InstallIssue.NeedsPermission -> "还差一步"
                    InstallIssue.MissingFile -> "安装包已失效"
                }
            else -> ""
        }

    // The empty onDismissRequest, together with both dismiss flags set to false, means back
    // presses and outside taps never close the dialog. usePlatformDefaultWidth = false lets the
    // 28dp padding and the 420dp cap decide the width.
    Dialog(
        onDismissRequest = {},
        properties =
            DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // clip comes before background so the panel fill follows the rounded corners, and the
            // border reuses the same 28dp shape so the outline matches.
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .widthIn(max = 420.dp)
                        .clip(RoundedCornerShape(28.dp))
                        .background(PanelSurface)
                        .border(1.dp, Hairline, RoundedCornerShape(28.dp))
                        .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LogoMark(size = 30.dp)
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the title all leftover row width, which pushes the close
                    // icon to the far end and lets long titles wrap instead of overlapping it.
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineMedium,
                        color = TextPrimary,
                        modifier = Modifier.weight(1f),
                    )
                    if (!force) {
                        Box(
                            modifier = Modifier.size(32.dp).clip(CircleShape).clickable(onClick = onDismiss),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(CloseIcon, "关闭更新提示", Modifier.size(16.dp), TextMuted)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // The manifest's versionName is shown in gold for all three states, as a fixed
                // prefix followed by the version.
                Text(
                    text = "酒志 ${manifest.versionName}",
                    style = MaterialTheme.typography.bodyLarge,
                    color = Gold,
                )

                // A changelog that is empty or only whitespace is skipped together with its
                // spacer, so no gap is left behind.
                if (manifest.changelog.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = manifest.changelog,
                        style = MaterialTheme.typography.bodyMedium,
                        color = TextSecondary,
                    )
                }

                Spacer(Modifier.height(16.dp))

                // The same three states that passed the manifest check are handled here, so the
                // else branch never runs.
                when (state) {
                    is UpdateState.AwaitingConsent ->
                        Text(
                            text = "当前使用的是移动网络，下载安装包会消耗流量。建议先切到 Wi-Fi；确认继续会立即开始下载。",
                            style = MaterialTheme.typography.bodyMedium,
                            color = TextMuted,
                        )
                    is UpdateState.Downloading -> DownloadStatus(state)
                    is UpdateState.Ready -> InstallStatus(state)
                    else -> Unit
                }

                Spacer(Modifier.height(22.dp))

                // 主按钮
                when {
                    isConsent -> PrimaryButton("继续下载", onInstall)
                    // A download that is still in progress gets no primary button, so only the
                    // secondary button appears until it fails or finishes.
                    state is UpdateState.Downloading -> if (state.error != null) PrimaryButton("重试下载", onInstall)
                    state is UpdateState.Ready -> {
                        // All three labels trigger the same onInstall; only the wording changes
                        // with installIssue.
                        val buttonLabel =
                            when (state.installIssue) {
                                null -> "立即更新"
                                InstallIssue.NeedsPermission -> "继续安装"
                                InstallIssue.MissingFile -> "重新下载"
                            }
                        PrimaryButton(buttonLabel, onInstall)
                    }
                }

                // 次按钮（文字按钮，弱调色）
                Spacer(Modifier.height(6.dp))
                // The secondary button always appears. Its meaning flips with force, between
                // leaving the app and postponing the update.
                TextButton(
                    onClick = if (force) onQuit else onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = if (force) "退出应用" else "稍后",
                        style = MaterialTheme.typography.bodyMedium,
                        color = TextMuted,
                    )
                }
            }
        }
    }
}

@Composable
private fun DownloadStatus(downloading: UpdateState.Downloading) {
    // An error replaces the progress bar entirely. The error value is inserted into the text
    // through its string form, followed by a fixed hint to retry.
    if (downloading.error != null) {
        Text(
            text = "${downloading.error}。可以重试下载，或稍后再试。",
            style = MaterialTheme.typography.bodyMedium,
            color = ErrorRed,
        )
        return
    }
    Column(modifier = Modifier) {
        // progress 为 null 时使用不定长进度条，否则显示 0..1 的确定进度。
        val progress = downloading.progress
        if (progress == null) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = Gold,
                trackColor = Hairline,
            )
        } else {
            // The lambda overload of LinearProgressIndicator is used. Keying remember on progress
            // builds a new lambda only when the value changes.
            val progressValue = remember(progress) { { progress } }
            LinearProgressIndicator(
                progress = progressValue,
                modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                color = Gold,
                trackColor = Hairline,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The percentage is truncated, not rounded. For example, progress 0.437 gives 43.7, toInt
        // makes it 43, and "43%" is shown.
        Text(
            text =
                if (progress == null) {
                    "正在下载安装包…"
                } else {
                    "已下载 ${(progress * 100).toInt()}%"
                },
            style = MaterialTheme.typography.bodyMedium,
            color = TextMuted,
        )
    }
}

/**
 * Explains the Ready state in words, with one message for each installIssue value.
 */
@Composable
private fun InstallStatus(ready: UpdateState.Ready) {
    val message =
        when (ready.installIssue) {
            null -> "安装包已下载完成并校验通过。首次更新需要在系统设置里允许「安装未知应用」。"
            InstallIssue.NeedsPermission -> "系统需要你允许「安装未知应用」。已为你打开设置页，允许后回到这里点「继续安装」。"
            InstallIssue.MissingFile -> "安装包已被系统清理，需要重新下载后再安装。"
        }
    // Only MissingFile is shown in red, since it needs a new download. The other two cases stay
    // muted as guidance.
    Text(
        text = message,
        style = MaterialTheme.typography.bodyMedium,
        color = if (ready.installIssue == InstallIssue.MissingFile) ErrorRed else TextMuted,
    )
}

/**
 * Walks down the baseContext chain of ContextWrapper instances until an Activity appears. This is
 * needed because the composition's context may be a wrapper around the Activity, not the Activity
 * itself.
 */
private fun findActivity(context: Context): Activity? {
    var current = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    // Reached when the chain ends at a context that is not a wrapper before any Activity is found.
    return null
}
