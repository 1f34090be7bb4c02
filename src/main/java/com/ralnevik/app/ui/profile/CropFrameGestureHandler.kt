/*
 * Turns pinch and drag gestures on the crop frame into a zoom held between 1 and 4 and an offset
 * clamped to the image, and reports each step through the transform callback.
 */
package com.ralnevik.app.ui.profile

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class CropFrameGestureHandler(
    private val currentZoom: State<Float>,
    private val currentOffset: State<Offset>,
    private val currentFramePx: Float,
    private val source: Bitmap,
    private val transform: State<(Float, Offset) -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The live copies are seeded once per invocation and then advance with every event, so
        // consecutive events compound without waiting for the state to update.
        var liveZoom = currentZoom.value
        var liveOffset = currentOffset.value
        detectTransformGestures { centroid, pan, gestureZoom, _ ->
            val previousZoom = liveZoom
            val nextZoom = (previousZoom * gestureZoom).coerceIn(1f, 4f)
            val scale = nextZoom / previousZoom
            // 缩放时保持手势中心点下的图像位置不变
            val pivot = Offset(currentFramePx / 2f, currentFramePx / 2f)
            val anchored = centroid - pivot
            // The image point under the finger stays put. For example, scale 2 with the centroid
            // 10px right of centre, offset zero and no pan gives an offset of −10.
            val nextOffset = (anchored + pan) - (anchored - liveOffset) * scale
            liveZoom = nextZoom
            liveOffset = clampOffset(nextOffset, nextZoom, source, currentFramePx)
            transform.value(liveZoom, liveOffset)
        }
    }
}
