/*
 * Captures the viewer's URL list, pager state and saving flag. Each invoke hands them to
 * imageViewerDialogSaveCurrent as a plain () -> Unit.
 */
package com.ralnevik.app.ui.media

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class ImageViewerDialogSaveCurrent(
    private val urls: List<String>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val context: Context,
    private val saver: ImageSaver,
) : () -> Unit {
    override fun invoke() {
        // The same PagerState object is passed on, so any page read from it reflects the moment of
        // the call.
        imageViewerDialogSaveCurrent(urls, pagerState, scope, saving, context, saver)
    }
}
