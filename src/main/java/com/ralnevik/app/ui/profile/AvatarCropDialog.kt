/*
 * Lets the user frame a picked image in a square viewfinder. The dialog decodes the image on
 * Dispatchers.IO, draws it from zoom and offset state, gives gesture input to
 * CropFrameGestureHandler, and on confirm launches confirmAvatarCrop with the same state holders.
 * clampOffset and cropToSquare repeat the drawing's scale formula (frame width divided by the
 * bitmap's short side, times zoom), so any change to it must be made in all three places.
 */
package com.ralnevik.app.ui.profile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralnevik.app.theme.CardCorner
import com.ralnevik.app.theme.ErrorRed
import com.ralnevik.app.theme.Gold
import com.ralnevik.app.theme.PanelSurface
import com.ralnevik.app.theme.TextMuted
import com.ralnevik.app.theme.TextPrimary
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 解码时长边的上限，超过按 2 的幂降采样。 */
private const val MAX_SOURCE_PX = 2048

/**
 * 头像裁剪：图片铺满方形取景框，双指缩放 / 拖动调整，确认后输出 512px 正方形位图。
 */
@Composable
fun AvatarCropDialog(
    source: Uri,
    onDismiss: () -> Unit,
    onAvatarReady: (Bitmap) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // State keyed on source is rebuilt when a different image is passed, so bitmap, zoom, offset
    // and error start fresh; framePx and busy are not keyed and carry over.
    var image by remember(source) { mutableStateOf<Bitmap?>(null) }
    var decoding by remember(source) { mutableStateOf(true) }
    val zoom = remember(source) { mutableFloatStateOf(1f) }
    val offset = remember(source) { mutableStateOf(Offset.Zero) }
    val framePx = remember { mutableFloatStateOf(0f) }
    val busy = remember { mutableStateOf(false) }
    val failure = remember(source) { mutableStateOf<String?>(null) }
    // Kept as updated state so the gesture handler, remembered only per bitmap and frame width,
    // holds a State that always yields the lambda from the latest composition.
    val transform = rememberUpdatedState<(Float, Offset) -> Unit> { z, o ->
        zoom.floatValue = z
        offset.value = o
    }

    // Keyed on source, so a new source cancels any decode still running and starts another; a null
    // result is shown as the failure text.
    LaunchedEffect(source) {
        image = withContext(Dispatchers.IO) { decodeAvatarSource(context, source) }
        decoding = false
        if (image == null) failure.value = "无法读取这张图片"
    }

    // Outside taps never dismiss, and back or other dismiss requests are ignored while busy,
    // matching the disabled cancel button.
    Dialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        properties = DialogProperties(dismissOnClickOutside = false),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(CardCorner)
                .background(PanelSurface)
                .padding(20.dp),
        ) {
            Text(text = "裁剪头像", style = MaterialTheme.typography.headlineSmall, color = TextPrimary)
            Spacer(Modifier.height(16.dp))
            val loaded = image
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(MaterialTheme.shapes.small)
                    .onSizeChanged { framePx.floatValue = it.width.toFloat() },
                contentAlignment = Alignment.Center,
            ) {
                // Drawing waits for both the bitmap and a measured frame; before layout framePx is
                // 0, which would give a scale of 0.
                if (loaded != null && framePx.floatValue > 0f) {
                    val frame = framePx.floatValue
                    // Keyed on bitmap and frame width, and the same two values key pointerInput,
                    // so a resized frame restarts gesture handling with a handler built for the
                    // new size.
                    val gestures = remember(loaded, frame) {
                        CropFrameGestureHandler(zoom, offset, frame, loaded, transform)
                    }
                    Canvas(
                        modifier = Modifier
                            .fillMaxSize()
                            .pointerInput(loaded, frame, gestures),
                    ) {
                        // 图片中心 = 取景框中心 + offset；zoom 为 1 时短边正好铺满取景框
                        val scale = frame / min(loaded.width, loaded.height) * zoom.floatValue
                        // Example: frame 800px, bitmap 1600×1200 and zoom 1 give scale 0.667, so
                        // the image draws at 1067×800 and, with zero offset, starts at x = 400 −
                        // 533 = −133, overhanging both sides equally.
                        val w = loaded.width * scale
                        val h = loaded.height * scale
                        drawImage(
                            image = loaded.asImageBitmap(),
                            dstOffset = IntOffset(
                                (frame / 2f + offset.value.x - w / 2f).roundToInt(),
                                (frame / 2f + offset.value.y - h / 2f).roundToInt(),
                            ),
                            dstSize = IntSize(w.roundToInt(), h.roundToInt()),
                        )
                        // 圆形参考线：头像最终按圆形显示
                        drawCircle(color = Gold.copy(alpha = 0.6f), radius = frame / 2f, style = Stroke(1.dp.toPx()))
                    }
                } else if (decoding) {
                    // Shown only while decoding; if decoding ends with no bitmap, the frame stays
                    // empty and the error text below it is shown.
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp, color = Gold)
                }
                Box(Modifier.fillMaxSize().border(1.dp, Gold, MaterialTheme.shapes.small))
            }
            failure.value?.let {
                Spacer(Modifier.height(10.dp))
                Text(text = it, style = MaterialTheme.typography.bodyMedium, color = ErrorRed)
            }
            Spacer(Modifier.height(12.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss, enabled = !busy.value) { Text("取消", color = TextMuted) }
                // The click reads loaded, which is non-null whenever the button is enabled; busy
                // is set before the launch, which disables both buttons and blocks dismissal.
                TextButton(
                    onClick = {
                        val current = loaded ?: return@TextButton
                        busy.value = true
                        failure.value = null
                        scope.launch { confirmAvatarCrop(onAvatarReady, current, zoom, offset, framePx, busy, failure) }
                    },
                    enabled = loaded != null && !busy.value,
                    modifier = Modifier.testTag("avatar_crop_confirm"),
                ) { Text(if (busy.value) "处理中…" else "确定", color = Gold) }
            }
        }
    }
}

/** 把 [offset] 限制在图片仍盖满取景框的范围内（offset 为图片中心相对取景框中心的位移）。 */
internal fun clampOffset(offset: Offset, zoom: Float, source: Bitmap, framePx: Float): Offset {
    // Each half-overhang of the scaled image is how far its centre may move before an edge enters
    // the frame: an 800px frame and a 1600×1200 bitmap at zoom 1 give maxX ≈ 133 and maxY 0, so
    // vertical movement is locked until zoom exceeds 1.
    val scale = framePx / min(source.width, source.height) * zoom
    val maxX = ((source.width * scale - framePx) / 2f).coerceAtLeast(0f)
    val maxY = ((source.height * scale - framePx) / 2f).coerceAtLeast(0f)
    return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
}

/** 取出取景框内的正方形区域，缩放为 [outPx] × [outPx]。 */
internal fun cropToSquare(image: Bitmap, zoom: Float, offset: Offset, framePx: Float, outPx: Int = 512): Bitmap {
    val scale = framePx / min(image.width, image.height) * zoom
    // 取景框在原图像素中的边长与中心
    val side = framePx / scale
    // Offset is in screen pixels, so dividing by scale converts it to source pixels; moving the
    // image right (positive x) moves the crop centre left.
    val cx = image.width / 2f - offset.x / scale
    val cy = image.height / 2f - offset.y / scale
    // Clamping keeps the square inside the bitmap even for an unclamped offset. Example: 1600×1200
    // at zoom 1 in an 800px frame gives side 1200 and centre (800, 600), so the source square is
    // (200, 0)–(1400, 1200).
    val left = (cx - side / 2f).coerceIn(0f, (image.width - side).coerceAtLeast(0f))
    val top = (cy - side / 2f).coerceIn(0f, (image.height - side).coerceAtLeast(0f))
    val src = Rect(left.roundToInt(), top.roundToInt(), (left + side).roundToInt(), (top + side).roundToInt())
    val out = Bitmap.createBitmap(outPx, outPx, Bitmap.Config.ARGB_8888)
    // FILTER_BITMAP_FLAG turns on bilinear filtering, which smooths the scaling from the source
    // square to outPx × outPx.
    android.graphics.Canvas(out).drawBitmap(image, src, RectF(0f, 0f, outPx.toFloat(), outPx.toFloat()), Paint(Paint.FILTER_BITMAP_FLAG))
    return out
}

/** 降采样解码 [uri]（长边不超过 MAX_SOURCE_PX）；读不出时返回 null。 */
internal fun decodeSource(context: Context, uri: Uri): Bitmap? {
    val resolver = context.contentResolver
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // This first pass reads only the dimensions; if it fails, outWidth and outHeight stay at or
    // below 0 and sample remains 1.
    runCatching { resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) } }
    var sample = 1
    // Doubles until the long side fits: a 5000px long side gives 2500 at 2, then 1250 at 4, so
    // sample is 4.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SOURCE_PX) sample *= 2

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        runCatching {
            // runCatching is inline, so this return leaves decodeSource with the bitmap; any
            // exception falls through to the BitmapFactory path.
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(resolver, uri)) { decoder, _, _ ->
                // 软件位图，才能交给 android.graphics.Canvas 裁剪
                decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                decoder.setTargetSampleSize(sample)
            }
        }
    }
    return runCatching {
        resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        }
    }.getOrNull()
}
