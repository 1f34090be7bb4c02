/*
 * Renders the post-composition screen as a thin view over ComposePostViewModel. It collects
 * uiState, draws the text, category and images from it, and sends every edit, pick, removal, retry
 * and publish back to the view model. The only local state is confirmDiscard, which drives the
 * discard dialog. System back and the top-bar arrow share one handler: it blocks leaving while
 * submitting and asks for confirmation when state.hasDraft. ImageGrid lays images out in rows of
 * three with a trailing add tile, and ImageCell draws progress, failure and remove controls, each
 * keyed by the image's Uri.
 */
package com.ralnevik.app.ui.post

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.Hairline
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.ui.component.CapsLabel
import com.ralnevik.app.ui.component.ConfirmDialog
import com.ralnevik.app.ui.component.FilterPill
import com.ralnevik.app.ui.component.MojitoTopBar
import com.ralnevik.app.ui.component.PrimaryButton
import com.ralnevik.app.ui.component.panel
import com.ralnevik.app.ui.icon.CloseIcon
import com.ralnevik.app.ui.icon.PlusIcon
import java.util.Locale

/**
 * Create-post screen: text content, a drink category and up to 9 optional photos.
 */
@Composable
fun ComposePostScreen(
    onBack: () -> Unit,
    viewModel: ComposePostViewModel,
    onPublished: (Post) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Lifecycle-aware collection, so the screen stops observing uiState while it is below the
    // started state and recomposes on every new emission.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // One launch can return at most MAX_IMAGES items. Merging them with images already picked is
    // left to onImagesPicked. A cancelled picker returns an empty list, which is ignored so the
    // view model is not called with nothing.
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(
            ComposePostUiState.MAX_IMAGES,
        ),
    ) { uris -> if (uris.isNotEmpty()) viewModel.onImagesPicked(uris) }

    // Confirm before discarding any in-progress draft. System back and the top-bar
    // arrow are intercepted when there is a draft.
    var confirmDiscard by rememberSaveable { mutableStateOf(false) }
    // Read here only to decide whether BackHandler is enabled. The click lambda reads state again
    // when it runs.
    val hasDraft = state.hasDraft
    // Shared by the top-bar arrow and BackHandler, so both paths behave identically. While
    // submitting, BackHandler stays enabled but this does nothing, so the system back press is
    // swallowed rather than leaving the screen.
    val onBackClick = {
        // Never navigate away mid-publish.
        if (!state.submitting) {
            // With a draft, only the dialog is shown. Navigation happens later in onConfirm.
            if (state.hasDraft) confirmDiscard = true else onBack()
        }
    }
    // Intercept system back mid-publish and while there's a draft.
    BackHandler(hasDraft || state.submitting, onBackClick)

    // confirmDiscard is saveable, so an open dialog survives rotation and process recreation. Both
    // buttons reset it so it cannot reopen by itself.
    if (confirmDiscard) {
        ConfirmDialog(
            title = "放弃这条动态？",
            message = "已经写好的文字和选好的图片都不会保存。",
            confirmText = "放弃",
            onConfirm = {
                confirmDiscard = false
                onBack()
            },
            onDismiss = { confirmDiscard = false },
        )
    }

    // safeDrawingPadding and imePadding keep the bottom publish button above the system bars and
    // the on-screen keyboard.
    Column(
        modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .imePadding()
            .padding(horizontal = 24.dp),
    ) {
        // The trailing "发布" text is a second publish trigger. It uses the same canPublish gate and
        // the same publish call as the bottom PrimaryButton, so the two stay in step.
        MojitoTopBar(
            title = "发帖",
            onBack = onBackClick,
            trailing = {
                Text(
                    if (state.submitting) "发布中…" else "发布",
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (state.canPublish) Gold else TextMuted,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .clickable(enabled = state.canPublish) {
                            // The view model calls back with the created Post. This lambda only
                            // forwards it to the caller's onPublished.
                            viewModel.publish(onPublished = { post -> onPublished(post) })
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                )
            },
        )

        // weight(1f) gives the scrolling area all the height left after the top bar and button, so
        // the button stays pinned at the bottom while the form scrolls.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
        ) {
            Spacer(Modifier.height(8.dp))

            // Content text area.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(PanelSurface)
                    .border(1.dp, Hairline, RoundedCornerShape(20.dp))
                    .padding(18.dp),
            ) {
                // The placeholder sits under the text field in the same Box and disappears as soon
                // as content is non-empty.
                if (state.content.isEmpty()) {
                    Text(
                        "分享此刻的酒和心情…",
                        style = MaterialTheme.typography.bodyLarge,
                        color = TextMuted,
                    )
                }
                // The field always shows state.content. Any trimming or rejection done in
                // onContentChange is therefore what the user sees.
                BasicTextField(
                    value = state.content,
                    onValueChange = viewModel::onContentChange,
                    textStyle = MaterialTheme.typography.bodyLarge.copy(color = TextPrimary),
                    cursorBrush = SolidColor(Gold),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(140.dp)
                        .testTag("compose_content"),
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Locale.US keeps the digits ASCII whatever the device locale is. With 12
                // characters typed and a limit of 500, this would read "12/500".
                CapsLabel(String.format(Locale.US, "%d/%d", state.content.length, ComposePostUiState.MAX_CONTENT))
            }

            Spacer(Modifier.height(18.dp))

            // Category
            CapsLabel("这是什么酒")
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One pill per DrinkCategory entry. A pill is marked selected only when it equals
                // state.category.
                DrinkCategory.entries.forEach { c ->
                    FilterPill(c.label, state.category == c) { viewModel.onCategoryChange(c) }
                }
            }

            Spacer(Modifier.height(16.dp))

            // Media grid
            ImageGrid(
                images = state.images,
                onPick = {
                    picker.launch(
                        PickVisualMediaRequest(
                            ActivityResultContracts.PickVisualMedia.ImageOnly,
                        ),
                    )
                },
                onRemove = viewModel::removeImage,
                onRetry = viewModel::retryImage,
            )

            // The error text is shown only while state.error is non-null, and is cleared through
            // whatever the view model sets.
            state.error?.let {
                Spacer(Modifier.height(14.dp))
                Text(it, style = MaterialTheme.typography.bodyMedium, color = ErrorRed)
            }

            Spacer(Modifier.height(24.dp))
        }

        // Disabled unless canPublish. The loading spinner follows submitting.
        PrimaryButton(
            text = "发布",
            onClick = { viewModel.publish(onPublished = { post -> onPublished(post) }) },
            enabled = state.canPublish,
            loading = state.submitting,
            modifier = Modifier.padding(bottom = 16.dp).testTag("compose_publish"),
        )
    }
}

/** A tidy image grid: the picked photos plus a trailing "add" tile. */
@Composable
private fun ImageGrid(
    images: List<ComposeImage>,
    onPick: () -> Unit,
    onRemove: (Uri) -> Unit,
    onRetry: (Uri) -> Unit,
) {
    val count = images.size
    val maxPick = ComposePostUiState.MAX_IMAGES
    // One extra cell for the add tile, capped at the image limit. For example, with a limit of 9:
    // 4 images gives 5 cells, 0 images gives 1 cell, and 9 images gives 9 cells with no add tile.
    val cells = minOf(count + 1, maxPick)
    val columns = 3
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        var index = 0
        // Each pass draws one row of three, starting at index. With 5 cells, the rows start at 0
        // and 3, and the loop ends when index reaches 6.
        while (index < cells) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // All three columns are always emitted, even past cells. Each gets weight(1f), so
                // a partly filled last row keeps the same square cell size as full rows.
                repeat(columns) { col ->
                    val cellIndex = index + col
                    Box(modifier = Modifier.weight(1f).aspectRatio(1f)) {
                        when {
                            cellIndex < count -> ImageCell(
                                image = images[cellIndex],
                                onRemove = onRemove,
                                onRetry = onRetry,
                            )

                            // The add tile takes the slot just after the last image and only while
                            // the limit is not reached. In the 4-image example, cell 4 is the add
                            // tile and cell 5 is an empty filler.
                            cellIndex == count && count < maxPick -> AddCell(onPick)
                            else -> Spacer(Modifier.fillMaxSize()) // empty filler
                        }
                    }
                }
            }
            index += columns
        }
    }
}

/**
 * Draws one picked image with layered overlays. The photo is at the bottom, then either a progress
 * mask or a failure mask, then the remove button last so it stays tappable above either mask.
 */
@Composable
private fun ImageCell(
    image: ComposeImage,
    onRemove: (Uri) -> Unit,
    onRetry: (Uri) -> Unit,
) {
    // Only a failed cell is clickable as a whole, and a tap retries that Uri. A successful or
    // in-progress cell ignores taps except on the remove button.
    val isFailed = image.failed

    // Outer cell size is fixed by the parent Grid, cell content just fills it
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(14.dp))
            .background(PanelSurface)
            .clickable(enabled = isFailed) { onRetry(image.uri) } // Tap a failed cell to retry
    ) {
        // Actual image layer
        AsyncImage(
            model = image.uri,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Semi-transparent mask with centered upload progress while the image has no local path yet
        if (image.path == null && !image.failed) {
            // Shown while the image has no path and has not failed, which is treated as still
            // uploading.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f)), // Semi-transparent mask
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A determinate ring fed by the progress fraction, read through a lambda so
                    // each progress change is picked up.
                    CircularProgressIndicator(
                        progress = { image.progress },
                        modifier = Modifier.size(26.dp),
                        color = Gold,
                        strokeWidth = 2.dp,
                    )
                    Spacer(Modifier.height(6.dp))
                    // The percentage is truncated, not rounded: a progress of 0.456 shows "45%".
                    Text(
                        text = "${(image.progress * 100).toInt()}%",
                        style = MaterialTheme.typography.labelSmall,
                        color = TextPrimary,
                    )
                }
            }
        }
        // Failed upload: darker mask with a "tap to retry" hint.
        else if (image.failed) {
            // A darker mask than the upload one, at 0.55 alpha versus 0.35, so the failure text
            // stands out over the photo.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("上传失败", style = MaterialTheme.typography.labelMedium, color = ErrorRed)
                    Spacer(Modifier.height(4.dp))
                    Text("点击重试", style = MaterialTheme.typography.labelSmall, color = TextPrimary)
                }
            }
        }

        // Delete button
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp)
                .size(22.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.5f))
                .clickable { onRemove(image.uri) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(CloseIcon, contentDescription = "移除", modifier = Modifier.size(12.dp), tint = TextPrimary)
        }
    }
}

/**
 * The tile that opens the photo picker. It fills the square slot given by ImageGrid and uses the
 * shared panel styling with the same corner radius as ImageCell.
 */
@Composable
private fun AddCell(onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .panel(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(PlusIcon, contentDescription = "添加图片", modifier = Modifier.size(24.dp), tint = TextMuted)
    }
}
