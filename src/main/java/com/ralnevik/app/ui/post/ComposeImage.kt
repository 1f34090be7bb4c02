/*
 * Tracks one picked image; a null path without a failure counts as still uploading.
 */
package com.ralnevik.app.ui.post

import android.net.Uri

data class ComposeImage(
    val uri: Uri,
    val path: String? = null,
    val progress: Float = 0f,
    val failed: Boolean = false,
)
