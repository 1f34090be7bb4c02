/*
 * Draws the profile tab from a ProfileViewModel: it collects uiState and hands slices of it (user,
 * stats, loading, refresh and error flags) to private composables that draw a full-bleed hero, a
 * stats row, a settings list and an account-deletion entry. Pull-to-refresh and the inline retry
 * both call viewModel.refresh, while the privacy switch and the delete confirmation call
 * setShareRecords and deleteAccount. Navigation is not handled here: each row forwards to a
 * callback supplied by the caller. Three local flags open the health notice, about and delete
 * dialogs. These dialogs are emitted after the layout tree and are closed by their own dismiss
 * callbacks.
 */
package com.ralnevik.app.ui.profile

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralnevik.app.R
import com.ralnevik.app.domain.model.User
import com.ralnevik.app.domain.model.UserStats
import com.ralnevik.app.theme.Bg
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.HairlineSoft
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.theme.TextSecondary
import com.ralnevik.app.ui.component.AboutDialog
import com.ralnevik.app.ui.component.Avatar
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.HealthNoticeDialog
import com.ralnevik.app.ui.component.InlineErrorRow
import com.ralnevik.app.ui.icon.ChevronRightIcon
import java.util.Locale

/** 「我的」页。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileScreen(
    onEditProfile: () -> Unit,
    onOpenMyPosts: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenNotifySettings: () -> Unit,
    onLogout: () -> Unit,
    viewModel: ProfileViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. Every
    // uiState field read below therefore recomposes this screen whenever the view model emits.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // These flags use remember, not rememberSaveable, so a configuration change or process restore
    // closes any open dialog.
    var showDeleteAccount by remember { mutableStateOf(false) }
    var showHealthNotice by remember { mutableStateOf(false) }
    var showAbout by remember { mutableStateOf(false) }

    // 头图沉浸式, 比例按窗体调:
    //  - 竖屏 (宽 <= 高): 头图取 340.dp 和屏高 55% 的较小值;
    //  - 横屏 (宽 > 高): 屏高不够, 头图压成屏高 50%;
    BoxWithConstraints(modifier = modifier.fillMaxSize()) {
        // The hero height is measured here, outside the vertical scroll, because inside
        // verticalScroll maxHeight would be unbounded. Worked example: portrait 400x800 dp gives
        // min(340, 440) = 340 dp; portrait 360x560 gives min(340, 308) = 308 dp; landscape 800x400
        // gives 200 dp.
        val heroHeight = if (maxWidth > maxHeight) {
            maxHeight * 0.5f
        } else {
            minOf(340.dp, maxHeight * 0.55f)
        }
        // The refresh indicator follows uiState.refreshing rather than local state, so it stays
        // visible until the view model clears that flag.
        PullToRefreshBox(
            isRefreshing = uiState.refreshing,
            onRefresh = viewModel::refresh,
            modifier = Modifier.fillMaxSize(),
        ) {
            // The hero sits inside the scrolling column, so it scrolls away with the sections
            // instead of staying pinned.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                // Loading combines the initial load and a pull refresh, so a refresh with no user
                // yet still shows the loading placeholder. Failed is derived only from loadError
                // being non-null.
                ProfileHero(
                    user = uiState.user,
                    joinedDays = uiState.stats?.joinedDays,
                    loading = uiState.loading || uiState.refreshing,
                    failed = uiState.loadError != null,
                    height = heroHeight,
                    onClick = onEditProfile,
                )
                // The 28 dp horizontal padding matches the hero's inner column, so section text
                // lines up with the nickname above.
                Column(
                    modifier = Modifier
                        .padding(horizontal = 28.dp),
                ) {
                    // 失败卡片: 插在已渲染 section 上方, 不替换整屏.
                    uiState.loadError?.let {
                        // This row appears only while loadError is set. The stats and settings
                        // below still render, with the stats falling back to dashes if stats is
                        // null.
                        Spacer(Modifier.height(16.dp))
                        InlineErrorRow(message = it, onRetry = viewModel::refresh)
                    }
                    StatsRow(stats = uiState.stats)
                    Divider()
                    Spacer(Modifier.height(28.dp))
                    // The switch falls back to on while user is null. Its checked state comes only
                    // from uiState, so a toggle shows only after the view model updates
                    // user.shareRecords.
                    SettingsBlock(
                        onEditProfile = onEditProfile,
                        onOpenMyPosts = onOpenMyPosts,
                        onLogout = onLogout,
                        onOpenHealth = { showHealthNotice = true },
                        onOpenAbout = { showAbout = true },
                        onOpenFeedback = onOpenFeedback,
                        onOpenNotifySettings = onOpenNotifySettings,
                        shareRecords = uiState.user?.shareRecords ?: true,
                        onShareRecordsChange = viewModel::setShareRecords,
                    )
                    Divider()
                    Spacer(Modifier.height(8.dp))
                    // Tapping only raises the dialog flag; the delete request itself starts from
                    // the dialog's confirm button.
                    DeleteAccountRow(onClick = { showDeleteAccount = true })
                    // A delete failure is shown here, under the delete entry and outside the
                    // dialog, separately from loadError.
                    uiState.deleteError?.let { msg ->
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = msg,
                            style = MaterialTheme.typography.bodyMedium,
                            color = ErrorRed,
                        )
                    }
                    Spacer(Modifier.height(36.dp))
                }
            }
        }
    }

    // Each dialog is drawn only while its flag is true, and its onDismiss clears that flag.
    if (showHealthNotice) {
        HealthNoticeDialog(onDismiss = { showHealthNotice = false })
    }
    if (showAbout) {
        AboutDialog(onDismiss = { showAbout = false })
    }
    // The dialog is only closed by its own dismiss button or request; a successful delete passes
    // an empty onDone here, so leaving this screen afterwards must come from elsewhere.
    if (showDeleteAccount) {
        // Deleting is passed through so the dialog can lock its buttons and its dismiss request
        // while the request runs.
        DeleteAccountDialog(
            deleting = uiState.deleting,
            onConfirm = { viewModel.deleteAccount(onDone = {}) },
            onDismiss = { showDeleteAccount = false },
        )
    }
}

/** 沉浸式头图 + GOLD 勾边 + 大号昵称 + 加入天数 + 个人简介 + 编辑入口。 */
@Composable
private fun ProfileHero(
    user: User?,
    joinedDays: Int?,
    loading: Boolean,
    failed: Boolean,
    height: Dp,
    onClick: () -> Unit,
) {
    // Children are stacked in order: the image first, the gradient overlay on top of it, then the
    // text column above both.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(height),
    ) {
        // 「我的」专属背景图。
        Image(
            painter = painterResource(id = R.drawable.bg_profile),
            contentDescription = null,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
        )
        // Worked example for a 340 dp hero: the top shade fades from 60% Bg at 0 to transparent at
        // about 109 dp (0.32 × 340). The bottom fade starts at about 190 dp (0.56 × 340).
        Box(
            modifier = Modifier
                .matchParentSize()
                .drawBehind {
                    // bg 色覆盖: 顶部加深 / 中部透明露出图片 / 底部渐隐至 bg 色,
                    // 让下方 section 与上层背景自然衔接。
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Bg.copy(alpha = 0.6f),
                                Color.Transparent,
                            ),
                            startY = 0f,
                            endY = size.height * 0.32f,
                        ),
                    )
                    // With endY omitted, the gradient runs to the bottom edge of the rect, so the
                    // last row is solid Bg and blends into the page background below.
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(
                                Color.Transparent,
                                Bg,
                            ),
                            startY = size.height * 0.56f,
                        ),
                    )
                },
        )

        // The weighted spacer in this column takes all free height, pushing the profile row to the
        // bottom of the hero under the title.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp),
        ) {
            Spacer(Modifier.height(20.dp))
            Text(text = "我的", style = MaterialTheme.typography.headlineMedium, color = TextPrimary)
            Spacer(Modifier.weight(1f))
            // Clickable comes before padding, so the 22 dp bottom gap is part of the tap area. The
            // row opens the same editor as the first settings row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(bottom = 22.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The border is drawn at the avatar's outer edge and the 4 dp padding then insets
                // the picture, leaving a gap inside the gold ring.
                Avatar(
                    nickname = user?.nickname.orEmpty(),
                    avatarUrl = user?.avatarUrl.orEmpty(),
                    size = 76.dp,
                    modifier = Modifier
                        .border(1.dp, Gold.copy(alpha = 0.5f), CircleShape)
                        .padding(4.dp),
                )
                Spacer(Modifier.width(16.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // A blank nickname shows "未命名". With no user at all, failed takes precedence
                    // over loading, so a refresh that has already produced loadError shows "加载失败".
                    Text(
                        text = user?.nickname?.ifBlank { "未命名" }
                            ?: when {
                                failed -> "加载失败"
                                loading -> "加载中…"
                                else -> "未命名"
                            },
                        style = MaterialTheme.typography.headlineMedium,
                        color = TextPrimary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Joined days come from stats, not user, so this line can appear or vanish
                    // independently of the nickname.
                    if (joinedDays != null) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = "加入 $joinedDays 天",
                            style = MaterialTheme.typography.bodyMedium,
                            color = TextMuted,
                        )
                    }
                    // The bio is hidden when it is null, empty or whitespace only; otherwise it is
                    // cut to two lines.
                    if (!user?.bio.isNullOrBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = user?.bio.orEmpty(),
                            style = MaterialTheme.typography.bodyMedium,
                            color = TextSecondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Icon(
                    imageVector = ChevronRightIcon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = TextMuted,
                )
            }
        }
    }
}

/**
 * A full-width 1 dp rule in Hairline, used between the major sections of this screen.
 */
@Composable
private fun Divider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(Hairline),
    )
}

/**
 * Internal rather than private so other screens in the module can share it. It uses the softer
 * HairlineSoft colour between individual rows.
 */
@Composable
internal fun ThinDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(HairlineSoft),
    )
}

/** 三格: 记录数 / 杯数 / 最常喝。 未拉到统计时显示占位符。 */
@Composable
private fun StatsRow(stats: UserStats?) {
    // Three equal-weight cells share the width, separated by fixed 1 dp dividers that take no
    // weight.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each cell falls back to an em dash independently, so a null stats object shows three
        // dashes.
        StatItem(
            value = stats?.recordCount?.toString() ?: "—",
            label = "条记录",
            modifier = Modifier.weight(1f),
        )
        StatDivider()
        StatItem(
            value = stats?.itemCount?.toString() ?: "—",
            label = "杯",
            modifier = Modifier.weight(1f),
        )
        StatDivider()
        // A blank topSubLabel is turned into null first, so an empty label and missing stats both
        // show a dash.
        StatItem(
            value = stats?.topSubLabel?.ifBlank { null } ?: "—",
            label = "最常喝",
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * The value is limited to one line with an ellipsis, so a long label in the third cell cannot wrap
 * and make that cell taller than the others.
 */
@Composable
private fun StatItem(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = value,
            style = MaterialTheme.typography.headlineMedium,
            color = TextPrimary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(3.dp))
        Text(text = label, style = MaterialTheme.typography.labelMedium, color = TextMuted)
    }
}

/**
 * A fixed 28 dp vertical rule, centred by the parent row's vertical alignment.
 */
@Composable
private fun StatDivider() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(28.dp)
            .background(Hairline),
    )
}

/**
 * Rows are separated by ThinDivider, and only the logout row uses the danger colour. Edit profile
 * appears both here and on the hero row.
 */
@Composable
private fun SettingsBlock(
    onEditProfile: () -> Unit,
    onOpenMyPosts: () -> Unit,
    onLogout: () -> Unit,
    onOpenHealth: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenFeedback: () -> Unit,
    onOpenNotifySettings: () -> Unit,
    shareRecords: Boolean,
    onShareRecordsChange: (Boolean) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        SettingRow(text = "编辑资料", onClick = onEditProfile)
        ThinDivider()
        SettingRow(text = "我的帖子", onClick = onOpenMyPosts)
        ThinDivider()
        SettingRow(text = "健康声明", onClick = onOpenHealth)
        ThinDivider()
        // This row has no clickable modifier, so only the switch itself toggles sharing.
        ShareRecordsRow(checked = shareRecords, onCheckedChange = onShareRecordsChange)
        ThinDivider()
        SettingRow(text = "提醒", onClick = onOpenNotifySettings)
        ThinDivider()
        SettingRow(text = "意见反馈", onClick = onOpenFeedback)
        ThinDivider()
        SettingRow(text = "关于酒志", onClick = onOpenAbout)
        ThinDivider()
        SettingRow(text = "退出登录", onClick = onLogout, danger = true)
    }
}

/**
 * Clickable comes before padding, so the 16 dp vertical padding counts as touch area. Danger only
 * changes the text colour; the chevron stays muted.
 */
@Composable
private fun SettingRow(text: String, onClick: () -> Unit, danger: Boolean = false) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = if (danger) ErrorRed else TextPrimary,
        )
        Icon(
            imageVector = ChevronRightIcon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = TextMuted,
        )
    }
}

/** 注销账号入口, 文字行样式弱化以区分于普通设置。 */
@Composable
private fun DeleteAccountRow(onClick: () -> Unit) {
    // The row is centred text with no chevron, at 85% alpha of the error colour.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "注销账号",
            style = MaterialTheme.typography.bodyMedium,
            color = ErrorRed.copy(alpha = 0.85f),
        )
    }
}

@Composable
private fun DeleteAccountDialog(
    deleting: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A back press or outside tap is ignored while deleting, and both buttons are disabled, so the
    // dialog cannot close mid-request.
    AlertDialog(
        onDismissRequest = { if (!deleting) onDismiss() },
        title = { Text("注销账号") },
        text = { Text("注销后，你的所有酒志记录、勾兑方案和个人信息将永久删除，无法恢复。确定要继续吗？") },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !deleting) {
                Text(if (deleting) "注销中…" else "确认注销", color = ErrorRed)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !deleting) { Text("取消") }
        },
        containerColor = PanelSurface,
        titleContentColor = TextPrimary,
        textContentColor = TextSecondary,
    )
}

/**
 * A row with a title that takes the remaining width and an optional CapsLabel at the right end,
 * drawn only when trailing is non-null.
 */
@Composable
private fun SectionLabel(text: String, trailing: String? = null) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
            color = TextPrimary,
        )
        if (trailing != null) CapsLabel(trailing)
    }
}

/** 去掉浮点尾 ".0" —— 40.0 → "40", 38.5 → "38.5"。 */
private fun formatAbv(abv: Double): String {
    // Locale.US pins the decimal point regardless of device locale. A non-whole value is rounded
    // to one place, so 38.46 gives "38.5".
    return if (abv % 1.0 == 0.0) abv.toInt().toString() else "%.1f".format(Locale.US, abv)
}

/** 隐私开关: 是否把"我的"页记录公开给访客。 */
@Composable
private fun ShareRecordsRow(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The row has no click handler of its own; the two lines of text take the weighted width and
    // the switch sits at the right end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "主页公开我的记录",
                style = MaterialTheme.typography.bodyLarge,
                color = TextPrimary,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "关掉后，别人访问你的主页看不到饮酒记录",
                style = MaterialTheme.typography.bodyMedium,
                color = TextMuted,
            )
        }
        // When checked, the switch uses a gold thumb on a gold track at 35% alpha. When unchecked,
        // it uses a muted thumb on the panel surface colour.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Gold,
                checkedTrackColor = Gold.copy(alpha = 0.35f),
                uncheckedThumbColor = TextMuted,
                uncheckedTrackColor = PanelSurface,
            ),
        )
    }
}
