/*
 * Renders the profile editing form from EditProfileViewModel's uiState and sends edits, avatar
 * removal, saving and reloading back to the view model. Until the profile has loaded, only a
 * spinner or a retry message is shown. Changing the avatar takes two steps: the system photo
 * picker returns a URI kept in saved state, which opens AvatarCropDialog, and the cropped bitmap
 * is handed to onAvatarCropped. Leaving with unsaved changes asks for confirmation first, and
 * leaving is ignored while a save is in progress.
 */
package com.ralnevik.app.ui.profile

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.ui.component.Avatar
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.ConfirmDialog
import com.ralnevik.app.ui.component.MojitoTextField
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.PrimaryButton

@Composable
fun EditProfileScreen(
    onBack: () -> Unit,
    viewModel: EditProfileViewModel,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Both flags use rememberSaveable, so an open discard dialog or a picked-but-uncropped image
    // survives configuration changes; the URI is kept as a String because that type can go into
    // saved state directly.
    var showDiscardDialog by rememberSaveable { mutableStateOf(false) }
    var pendingAvatarUri by rememberSaveable { mutableStateOf<String?>(null) }

    // 相册返回的原图 URI 先交给 AvatarCropDialog 裁剪
    val pickLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri -> if (uri != null) pendingAvatarUri = uri.toString() }

    // Shared by the top bar's back arrow and the system back handler. While saving it does
    // nothing; with edits pending it opens the confirmation instead of leaving.
    val goBack: () -> Unit = {
        if (!state.saving) {
            if (state.hasChanges) showDiscardDialog = true else onBack()
        }
    }
    // Back is intercepted only when there are edits or a save is running; otherwise system back
    // falls through to the default behaviour untouched. During a save the handler is on but goBack
    // does nothing, so back presses are swallowed.
    BackHandler(enabled = state.hasChanges || state.saving) { goBack() }
    if (showDiscardDialog) {
        ConfirmDialog(
            title = "放弃修改？",
            message = "修改过的资料还没有保存。",
            confirmText = "放弃",
            onConfirm = {
                showDiscardDialog = false
                onBack()
            },
            onDismiss = { showDiscardDialog = false },
        )
    }

    // imePadding lifts the content above the soft keyboard so the bio field stays reachable while
    // typing.
    Column(
        modifier = modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
    ) {
        MojitoTopBar(title = "编辑资料", onBack = goBack)
        // weight(1f) gives the scrolling area whatever height is left under the top bar, so the
        // bar stays fixed while the form scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            Spacer(Modifier.height(16.dp))
            // Until loaded, LoadState takes over and the early return skips every field below, so
            // nothing can be edited or saved against an empty profile. Retry calls load again.
            if (!state.loaded) {
                LoadState(state = state, onRetry = viewModel::load)
                return@Column
            }
            // 头像 —— 点一下选图
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The avatar is tappable only when editing is allowed and no upload is running,
                // which prevents starting a second pick over an upload in progress.
                Box(
                    modifier = Modifier
                        .size(88.dp)
                        .clip(CircleShape)
                        .clickable(enabled = state.canEdit && !state.uploading) {
                            // ImageOnly limits the picker to images; a cancelled pick returns
                            // null, which the launcher callback ignores.
                            pickLauncher.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Avatar(nickname = state.nickname, avatarUrl = state.avatarUrl, size = 88.dp)
                    // During an upload a translucent gold circle with a spinner is drawn over the
                    // same 88dp circle as the avatar, so it covers the avatar exactly.
                    if (state.uploading) {
                        Box(
                            Modifier
                                .size(88.dp)
                                .clip(CircleShape)
                                .background(Gold.copy(alpha = 0.25f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                strokeWidth = 2.dp,
                                color = Gold,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                CapsLabel(text = if (state.uploading) "上传中…" else "点击更换头像")
                // The remove option is shown only when the view model says there is an avatar that
                // can be removed.
                if (state.canRemoveAvatar) {
                    TextButton(onClick = viewModel::removeAvatar) {
                        Text("移除头像", color = ErrorRed)
                    }
                }
            }
            Spacer(Modifier.height(28.dp))
            // The trailing counter shows the view model's nicknameCount against 32; for example, a
            // five-character nickname with nicknameCount 5 reads 5/32.
            MojitoTextField(
                value = state.nickname,
                onValueChange = viewModel::onNicknameChange,
                label = "昵称",
                placeholder = "想被怎么称呼",
                enabled = state.canEdit,
                testTag = "edit_nickname",
                trailing = { CapsLabel(text = "${state.nicknameCount}/32") },
            )
            Spacer(Modifier.height(20.dp))
            // Done on the keyboard ends input here, since the bio is the last field.
            MojitoTextField(
                value = state.bio,
                onValueChange = viewModel::onBioChange,
                label = "一句话介绍（可选）",
                placeholder = "好酒不只在杯中，也在生活里。",
                imeAction = ImeAction.Done,
                enabled = state.canEdit,
                testTag = "edit_bio",
                trailing = { CapsLabel(text = "${state.bioCount}/255") },
            )
            // Save errors from the view model appear under the fields and only while error is
            // non-null.
            state.error?.let { error ->
                Spacer(Modifier.height(16.dp))
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodyMedium,
                    color = ErrorRed,
                )
            }
            Spacer(Modifier.height(32.dp))
            // onBack is passed as onDone, so the screen closes only when the view model reports
            // success. On failure the user stays here with the error shown above.
            PrimaryButton(
                text = "保存",
                onClick = { viewModel.save(onDone = onBack) },
                enabled = state.canSave,
                loading = state.saving,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                text = "昵称与头像会显示在你发布的帖子旁",
                style = MaterialTheme.typography.bodyMedium,
                color = TextMuted,
            )
        }
    }

    // The crop dialog is drawn outside the form and appears whenever a picked URI is pending. Both
    // callbacks clear the URI first, which closes the dialog. Only onAvatarReady passes the bitmap
    // on, so dismissing it discards the pick without changing the avatar.
    pendingAvatarUri?.let { uri ->
        AvatarCropDialog(
            source = Uri.parse(uri),
            onDismiss = { pendingAvatarUri = null },
            onAvatarReady = { bitmap ->
                pendingAvatarUri = null
                viewModel.onAvatarCropped(bitmap)
            },
        )
    }
}

/**
 * Placeholder shown before the profile is available: a spinner while loading is true, otherwise
 * the error with a retry button.
 */
@Composable
private fun LoadState(
    state: EditProfileUiState,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (state.loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp,
                color = Gold,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = "正在加载资料…",
                style = MaterialTheme.typography.bodyMedium,
                color = TextMuted,
            )
        } else {
            // Falls back to a generic failure message when the view model gives no loadError text.
            Text(
                text = state.loadError ?: "资料加载失败",
                style = MaterialTheme.typography.bodyMedium,
                color = ErrorRed,
            )
            Spacer(Modifier.height(16.dp))
            PrimaryButton(
                text = "重试",
                onClick = onRetry,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
