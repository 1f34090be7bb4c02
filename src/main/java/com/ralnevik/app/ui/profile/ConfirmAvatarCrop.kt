/*
 * Crops the avatar off the main thread from the current zoom, offset and frame size, then clears
 * the busy flag and either hands the bitmap to onConfirm or sets a failure message.
 */
package com.ralnevik.app.ui.profile

import android.graphics.Bitmap
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmAvatarCrop(
    onConfirm: (Bitmap) -> Unit,
    image: Bitmap,
    zoom: MutableFloatState,
    offset: MutableState<Offset>,
    framePx: MutableFloatState,
    busy: MutableState<Boolean>,
    failure: MutableState<String?>,
) {
    val cropped = try {
        withContext(Dispatchers.Default) {
            cropToSquare(image, zoom.floatValue, offset.value, framePx.floatValue, 512)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, and only crop errors become null.
        throw e
    } catch (_: OutOfMemoryError) {
        null
    } catch (_: Exception) {
        null
    }
    // Runs on success and on failure alike, but a cancelled crop skips it.
    busy.value = false
    cropped?.let(onConfirm) ?: run { failure.value = "裁剪失败，请重试" }
}
