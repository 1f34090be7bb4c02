/*
 * Wraps the image share action and its inputs in a no-argument function object, so any () -> Unit
 * slot can trigger imageActionDialogShare.
 */
package com.ralnevik.app.ui.media

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ImageActionDialogShare(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val saver: ImageSaver,
    private val url: String,
    private val onShare: () -> Unit,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // This positional order differs from the save wrapper's, so keep it matched to the callee.
        imageActionDialogShare(scope, busy, saver, url, onShare, context)
    }
}
