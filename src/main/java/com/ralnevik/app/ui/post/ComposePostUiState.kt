/*
 * Holds the post composer's form state and derives whether an upload is pending, a draft exists
 * and publishing is allowed.
 */
package com.ralnevik.app.ui.post

import com.ralnevik.app.domain.model.DrinkCategory

data class ComposePostUiState(
    val content: String = "",
    val category: DrinkCategory = DrinkCategory.OTHER,
    val images: List<ComposeImage> = emptyList(),
    val submitting: Boolean = false,
    val error: String? = null,
) {
    /**
     * A failed image also has no path but no longer counts as uploading.
     */
    val uploading: Boolean get() = images.any { it.path == null && !it.failed }
    val hasDraft: Boolean get() = content.isNotBlank() || images.isNotEmpty()
    /**
     * Publishing needs text or an image, no submit in flight, and every image uploaded; one failed
     * image blocks it.
     */
    val canPublish: Boolean
        get() = !submitting && !uploading && images.none { it.failed } && (content.isNotBlank() || images.isNotEmpty())

    companion object {
        const val MAX_CONTENT = 1000
        const val MAX_IMAGES = 9
    }
}
