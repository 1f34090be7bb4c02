/*
 * Shows a post's images inline and in a full-screen pager, with save and share actions.
 * PostImageGrid lays out either one cropped image or a grid of square cells in two or three
 * columns. It keeps two pieces of state: the tapped index, which opens ImageViewerDialog, and the
 * long-pressed URL, which opens ImageActionDialog; setting either back to null closes that dialog.
 * Both dialogs run ImageSaver in a coroutine. They try saveToGallery first, and if it returns
 * false or throws, they call downloadToCache and pass the file to shareImage instead. Each pager
 * page is a ZoomableImage, which handles pinch, pan and double tap itself and passes a single tap
 * up only when it is not zoomed.
 */
package com.ralnevik.app.ui.media

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.ralnevik.app.data.remote.NetworkModule
import com.ralnevik.app.export.shareImage
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import com.ralnevik.app.ui.icon.CloseIcon
import java.net.URLConnection
import kotlinx.coroutines.launch

/**
 * Renders a post's image attachments: one large image, or a grid of square
 * thumbnails. Tap opens the full-screen viewer; long press offers save and share.
 */
@Composable
fun PostImageGrid(
    images: List<String>,
    modifier: Modifier = Modifier,
    useThumbnail: Boolean = true,
) {
    // An empty list returns before any state is remembered, so nothing is drawn and no dialog can
    // open.
    if (images.isEmpty()) return

    // Null means the viewer is closed. Any other value is the page the viewer opens on, which is
    // also the image's position in images.
    var selectedIndex by remember { mutableStateOf<Int?>(null) }
    // Holds the absolute URL rather than the thumbnail URL, so save and share always work on the
    // full image.
    var selectedActionUrl by remember { mutableStateOf<String?>(null) }
    // Thumbnail URLs are used only for the inline previews. When useThumbnail is false, the
    // previews load the same absolute URL the viewer uses.
    val thumbnail = { url: String ->
        if (useThumbnail) NetworkModule.thumbnailUrl(url, 640) else NetworkModule.absoluteUrl(url)
    }

    when {
        images.size == 1 -> {
            BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
                // Height is three quarters of the available width, capped at 320dp. For example,
                // 360dp wide gives 270dp, and 480dp wide gives 360dp, which is capped to 320dp.
                val imageHeight = minOf(maxWidth * 3f / 4f, 320.dp)
                AsyncImage(
                    model = thumbnail(images.first()),
                    contentDescription = "帖子图片 1，点按查看大图",
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(imageHeight)
                        .clip(RoundedCornerShape(12.dp))
                        .background(PanelSurface)
                        .combinedClickable(
                            onClick = { selectedIndex = 0 },
                            onLongClick = { selectedActionUrl = NetworkModule.absoluteUrl(images.first()) },
                        ),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        images.size > 1 -> {
            // Two to four images use two columns, so four images form a 2x2 block. Five or more
            // use three columns, so seven images give rows of 3, 3 and 1.
            val columns = if (images.size <= 4) 2 else 3
            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // chunked splits the list into rows of exactly columns items, except that the last
                // row may be shorter.
                images.chunked(columns).forEachIndexed { rowIdx, row ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The flat index is rebuilt as rowIdx * columns + colIdx. For example, the
                        // third cell of the second row with three columns gives 1 * 3 + 2 = 5,
                        // which matches the image's position in images, so the viewer opens on
                        // that image.
                        row.forEachIndexed { colIdx, url ->
                            val index = rowIdx * columns + colIdx
                            AsyncImage(
                                model = thumbnail(url),
                                contentDescription = "帖子图片 ${index + 1}，点按查看大图",
                                modifier = Modifier
                                    .weight(1f)
                                    .aspectRatio(1f)
                                    .clip(RoundedCornerShape(12.dp))
                                    .background(PanelSurface)
                                    .combinedClickable(
                                        onClick = { selectedIndex = index },
                                        onLongClick = { selectedActionUrl = NetworkModule.absoluteUrl(url) },
                                    ),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        // Fills a short last row with weighted spacers so its cells keep the same
                        // width and square height as cells in full rows. With seven images in
                        // three columns, the last row gets two spacers.
                        repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }

    // Copying the delegated state into a local val lets the null check smart-cast it to Int.
    val idx = selectedIndex
    if (idx != null) {
        // The viewer gets every image, not just the tapped one, so the user can swipe to the
        // others. Clearing the index on dismiss removes the dialog from composition.
        ImageViewerDialog(
            urls = images.map(NetworkModule::absoluteUrl),
            initialIndex = idx,
            onDismiss = { selectedIndex = null },
        )
    }

    val actionUrl = selectedActionUrl
    if (actionUrl != null) {
        // All three callbacks clear the URL, so the menu closes after save, after share, or on
        // cancel.
        ImageActionDialog(
            url = actionUrl,
            onSave = { selectedActionUrl = null },
            onShare = { selectedActionUrl = null },
            onDismiss = { selectedActionUrl = null },
        )
    }
}

/**
 * Long-press menu with save and share rows. One busy flag disables both rows while either job
 * runs, and the coroutine resets it at the end whichever way the job goes.
 */
@Composable
private fun ImageActionDialog(
    url: String,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The saver is created once per time the dialog enters composition. It keeps the context
    // captured at that point.
    val saver = remember { ImageSaver(context) }
    // Both the disabled look and the early return read this flag. The early return covers a second
    // click that lands before recomposition has disabled the row.
    var busy by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("图片操作") },
        text = {
            Column {
                // Save row: tries the gallery first and falls back to the share sheet.
                ActionRow(
                    text = "保存到相册",
                    enabled = !busy,
                    onClick = {
                        if (busy) return@ActionRow
                        busy = true
                        scope.launch {
                            // runCatching with getOrDefault(false) treats a thrown exception the
                            // same as a false return, so both take the fallback branch.
                            val saved = runCatching { saver.saveToGallery(url) }.getOrDefault(false)
                            if (saved) {
                                Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show()
                                onSave()
                            } else {
                                // Saving failed: fall back to sharing the downloaded file.
                                val downloaded = runCatching { saver.downloadToCache(url) }.getOrNull()
                                // If the download fails too, nothing is shown to the user. The
                                // menu still closes through onSave.
                                if (downloaded != null) {
                                    shareImage(
                                        context,
                                        downloaded,
                                        "保存图片",
                                        URLConnection.guessContentTypeFromName(downloaded.name) ?: "image/webp",
                                    )
                                }
                                // Called on both branches, so the menu closes whether the image
                                // was saved or handed to the share sheet.
                                onSave()
                            }
                            busy = false
                        }
                    },
                )
                ActionRow(
                    text = "分享图片",
                    enabled = !busy,
                    onClick = {
                        if (busy) return@ActionRow
                        busy = true
                        scope.launch {
                            // On download failure the menu stays open and shows a network toast,
                            // so the user can retry. On success the menu shares the file and then
                            // closes. Any exception from shareImage is caught by the inner
                            // runCatching, so onShare still runs.
                            runCatching { saver.downloadToCache(url) }
                                .onSuccess { file ->
                                    runCatching {
                                        shareImage(
                                            context,
                                            file,
                                            "分享图片",
                                            URLConnection.guessContentTypeFromName(file.name) ?: "image/webp",
                                        )
                                    }
                                    onShare()
                                }
                                .onFailure {
                                    Toast.makeText(context, "图片下载失败，检查一下网络", Toast.LENGTH_SHORT).show()
                                }
                            busy = false
                        }
                    },
                )
            }
        },
        containerColor = PanelSurface,
    )
}

/**
 * Full-width clickable text row. When it is disabled, clicks are ignored and the text switches to
 * the muted colour.
 */
@Composable
private fun ActionRow(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 14.dp),
        color = if (enabled) TextPrimary else TextMuted,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// ─── Full-screen viewer ───────────────────────────────────────────────

@Composable
fun ImageViewerDialog(
    urls: List<String>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // initialPage is clamped into the valid range: an initialIndex of 5 with three URLs starts on
    // page 2. The pageCount lambda reads urls.size each time it is called.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, urls.lastIndex),
        pageCount = { urls.size },
    )
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val saver = remember { ImageSaver(context) }
    var saving by remember { mutableStateOf(false) }

    // usePlatformDefaultWidth = false lets the dialog cover the whole screen. With outside clicks
    // turned off, the viewer closes only through back, the close button, or a tap on an unzoomed
    // image.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, dismissOnClickOutside = false),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
        ) {
            // Each page gets its own ZoomableImage and zoom state. The currentPage check lets only
            // a tap on the page that is currently shown close the viewer.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
            ) { index ->
                ZoomableImage(
                    url = urls[index],
                    onTap = { if (pagerState.currentPage == index) onDismiss() },
                )
            }

            // Top bar: left-aligned close button, centered page indicator,
            // right-aligned save and share actions.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // A 40dp rounded hit area around a 20dp icon, so the small icon is easier to tap.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .clickable { onDismiss() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = CloseIcon,
                        contentDescription = "关闭",
                        tint = Color.White,
                        modifier = Modifier.size(20.dp),
                    )
                }
                // This weighted spacer and the one after the indicator split the leftover width
                // equally. With a single image there is no indicator between them, and together
                // they still push the actions to the right edge.
                Spacer(Modifier.weight(1f))
                // The indicator is shown only when there is more than one image. It is 1-based, so
                // the third of five images reads 3/5.
                if (urls.size > 1) {
                    Text(
                        text = "${pagerState.currentPage + 1}/${urls.size}",
                        color = Color.White.copy(alpha = 0.7f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Save button + share button.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Save action, guarded by the saving flag. Unlike the long-press menu, the
                    // viewer stays open afterwards.
                    Text(
                        text = "保存",
                        color = Gold,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .clickable(enabled = !saving) {
                                if (saving) return@clickable
                                // The current page is read at click time, so the image saved is
                                // the one on screen. getOrNull returns without starting work if
                                // the page is out of range.
                                val url = urls.getOrNull(pagerState.currentPage) ?: return@clickable
                                saving = true
                                scope.launch {
                                    // Same order as the long-press menu: try the gallery, and if
                                    // that returns false or throws, download to cache and open the
                                    // share sheet.
                                    val saved = runCatching { saver.saveToGallery(url) }.getOrDefault(false)
                                    if (saved) {
                                        Toast.makeText(context, "已保存到相册", Toast.LENGTH_SHORT).show()
                                    } else {
                                        val downloaded = runCatching { saver.downloadToCache(url) }.getOrNull()
                                        if (downloaded != null) {
                                            shareImage(
                                                context,
                                                downloaded,
                                                "保存图片",
                                                URLConnection.guessContentTypeFromName(downloaded.name) ?: "image/webp",
                                            )
                                        }
                                    }
                                    // Resets after either branch, including when the fallback
                                    // download returns null.
                                    saving = false
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                    // Share action has no busy flag, so each click starts its own download. When
                    // the download fails, nothing is shown to the user.
                    Text(
                        text = "分享",
                        color = Gold,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .clickable {
                                // Like save, this picks the URL from the page shown at click time.
                                val url = urls.getOrNull(pagerState.currentPage) ?: return@clickable
                                scope.launch {
                                    val file = runCatching { saver.downloadToCache(url) }.getOrNull()
                                    if (file != null) {
                                        shareImage(
                                            context,
                                            file,
                                            "分享图片",
                                            URLConnection.guessContentTypeFromName(file.name) ?: "image/webp",
                                        )
                                    }
                                }
                            }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    )
                }
            }
        }
    }
}

/**
 * Image that zooms and pans through a graphics layer. The pointerInput handlers are keyed on Unit,
 * so they are never restarted. They read and write the delegated scale and offset state directly,
 * and those values stay current across recompositions.
 */
@Composable
private fun ZoomableImage(
    url: String,
    onTap: () -> Unit,
) {
    // 1 means unzoomed. Both handlers treat any value above 1 as zoomed.
    val scaleState = remember { mutableFloatStateOf(1f) }
    var scale by scaleState
    // Translation in pixels, applied after scaling. It resets to zero whenever the zoom is reset.
    val offsetXState = remember { mutableFloatStateOf(0f) }
    val offsetYState = remember { mutableFloatStateOf(0f) }
    var offsetX by offsetXState
    var offsetY by offsetYState

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // ContentScale.Fit shows the whole image before any zoom. The graphics layer then scales
        // and moves it without changing layout.
        AsyncImage(
            model = url,
            contentDescription = "帖子大图",
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer(
                    scaleX = scale,
                    scaleY = scale,
                    translationX = offsetX,
                    translationY = offsetY,
                )
                .pointerInput(Unit) {
                    // Pinch to zoom (clamped to 1..4); pan while zoomed in.
                    awaitEachGesture { detectZoomAndPan(scaleState, offsetXState, offsetYState) }
                }
                .pointerInput(Unit) {
                    // Double-tap to zoom in/out; a single tap resets the zoom or dismisses.
                    detectTapGestures(
                        onDoubleTap = {
                            if (scale > 1f) {
                                // Double-tap toggles the zoom. Any scale above 1 returns to 1 and
                                // recentres the image. A scale of 1 (pinching never goes below
                                // it) jumps to 2.5.
                                scale = 1f; offsetX = 0f; offsetY = 0f
                            } else {
                                scale = 2.5f
                            }
                        },
                        onTap = {
                            if (scale > 1f) {
                                // A tap while zoomed only resets the zoom. It takes a second tap,
                                // at scale 1, to reach onTap and close the viewer.
                                scale = 1f; offsetX = 0f; offsetY = 0f
                            } else {
                                // The viewer only dismisses when this image is on the current
                                // page.
                                onTap()
                            }
                        },
                    )
                },
            contentScale = ContentScale.Fit,
        )
    }
}

/**
 * Runs one pinch-zoom and pan gesture, from first touch until every pointer lifts. It writes the
 * scale and offsets straight into the shared float states.
 */
private suspend fun AwaitPointerEventScope.detectZoomAndPan(
    scale: MutableFloatState,
    offsetX: MutableFloatState,
    offsetY: MutableFloatState,
) {
    // The gesture starts even when another handler has already consumed the down event.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val zoom = event.calculateZoom()
        val pan = event.calculatePan()
        // Only take over the gesture when moving while zoomed in or pinching with several
        // pointers; a still tap while zoomed stays unconsumed for the tap handler.
        if ((scale.floatValue > 1f && (zoom != 1f || pan != Offset.Zero)) || event.changes.size > 1) {
            // For example, scale 3 times zoom 1.5 gives 4.5, which is clamped to 4.
            val newScale = (scale.floatValue * zoom).coerceIn(1f, 4f)
            scale.floatValue = newScale
            if (newScale > 1f) {
                offsetX.floatValue += pan.x
                offsetY.floatValue += pan.y
            } else {
                // Back at 1x, the offsets reset so the image sits centred again.
                offsetX.floatValue = 0f
                offsetY.floatValue = 0f
            }
            // One-finger drags at 1x stay unconsumed, so other handlers still receive them.
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
