/*
 * Captures the viewer's URLs, pager state and saver. Each invoke hands them to
 * imageViewerDialogShareCurrent, with no busy flag involved.
 */
package com.ralnevik.app.ui.media

import android.content.Context
import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

private class ImageViewerDialogShareCurrent(
    private val urls: List<String>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
    private val saver: ImageSaver,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        imageViewerDialogShareCurrent(urls, pagerState, scope, saver, context)
    }
}
