/*
 * Runs one pinch-zoom and pan gesture, from first touch until every pointer lifts. It writes the
 * scale and offsets straight into the shared float states.
 */
package com.ralnevik.app.ui.media

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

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
        // Only take over the gesture when already zoomed in or pinching with several pointers.
        if (scale.floatValue > 1f || event.changes.size > 1) {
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
