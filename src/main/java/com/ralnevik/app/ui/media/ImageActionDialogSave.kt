/*
 * Wraps the image save action and its inputs in a no-argument function object, so any slot that
 * takes () -> Unit can trigger imageActionDialogSave.
 */
package com.ralnevik.app.ui.media

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ImageActionDialogSave(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val context: Context,
    private val onSave: () -> Unit,
    private val saver: ImageSaver,
    private val url: String,
) : () -> Unit {
    override fun invoke() {
        // Every call reuses the same captured values, and nothing is kept between calls.
        imageActionDialogSave(scope, busy, context, onSave, saver, url)
    }
}
