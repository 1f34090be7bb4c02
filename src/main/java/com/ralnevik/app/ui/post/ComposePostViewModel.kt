/*
 * Holds the compose-post form in a single StateFlow that each handler rewrites through copy-based
 * updates. Picked images are admitted up to a limit, and each one starts its own upload coroutine.
 * That coroutine writes progress, the resulting path or a failure back onto the matching image.
 * Upload jobs and tokens are keyed by uri and shared by upload, cancelUpload and onCleared.
 * publish sends the trimmed text and the paths of uploaded images to the post repository.
 */
package com.ralnevik.app.ui.post

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ralnevik.app.domain.model.DrinkCategory
import com.ralnevik.app.domain.model.Post
import com.ralnevik.app.domain.repository.PostRepository
import com.ralnevik.app.domain.repository.UploadRepository
import com.ralnevik.app.ui.common.toUserMessage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ComposePostViewModel(
    private val postRepository: PostRepository,
    private val uploadRepository: UploadRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(ComposePostUiState())
    val uiState: StateFlow<ComposePostUiState> = _uiState.asStateFlow()

    /**
     * The running upload for each uri, so it can be cancelled on removal, retry or clearing.
     */
    private val uploadJobs = mutableMapOf<Uri, Job>()
    /**
     * The token of the newest upload started for each uri, which the finally block compares
     * against its own.
     */
    private val uploadTokens = mutableMapOf<Uri, Int>()
    private var nextUploadToken = 0

    fun onCategoryChange(category: DrinkCategory) = _uiState.update { it.copy(category = category) }

    fun onContentChange(value: String) = _uiState.update {
        it.copy(content = value.take(ComposePostUiState.MAX_CONTENT), error = null)
    }

    fun onImagesPicked(uris: List<Uri>) {
        val remaining = ComposePostUiState.MAX_IMAGES - _uiState.value.images.size
        if (remaining <= 0) return

        val existing = _uiState.value.images.mapTo(mutableSetOf()) { it.uri }
        // With one slot left and picks [a, b, b] where a is already attached, a is dropped, b is
        // deduplicated, and only b is added.
        val selected = uris.filterNot(existing::contains).distinct().take(remaining)
        if (selected.isEmpty()) return

        _uiState.update {
            it.copy(
                images = it.images + selected.map(::ComposeImage),
                error = null
            )
        }
        selected.forEach(::upload)
    }

    fun removeImage(uri: Uri) {
        // Cancelling first stops a running upload from writing progress or a path for an image
        // that is no longer listed.
        cancelUpload(uri)
        _uiState.update { state -> state.copy(images = state.images.filterNot { it.uri == uri }) }
    }

    fun retryImage(uri: Uri) {
        val image = _uiState.value.images.firstOrNull { it.uri == uri } ?: return
        // Images that are still uploading or already have a path are left alone.
        if (image.failed) upload(uri)
    }

    private fun upload(uri: Uri) {
        cancelUpload(uri)
        // The token lets only the most recent upload for a uri clear its bookkeeping.
        val token = ++nextUploadToken
        uploadTokens[uri] = token
        uploadJobs[uri] = viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    error = null,
                    images = state.images.map {
                        // Resets the image so a retry starts again from zero progress with no
                        // stale path or failure flag.
                        if (it.uri == uri) it.copy(path = null, progress = 0f, failed = false) else it
                    }
                )
            }
            try {
                val path = uploadRepository.upload(uri) { progress ->
                    _uiState.update { state ->
                        state.copy(images = state.images.map { image ->
                            if (image.uri == uri && image.path == null && !image.failed) {
                                image.copy(progress = progress.coerceIn(0f, 1f))
                            } else image
                        })
                    }
                }
                _uiState.update { state ->
                    state.copy(images = state.images.map {
                        if (it.uri == uri) it.copy(path = path, progress = 1f, failed = false) else it
                    })
                }
            } catch (cause: CancellationException) {
                // Rethrown so a cancelled upload is not marked failed and shows no error.
                throw cause
            } catch (throwable: Throwable) {
                _uiState.update { state ->
                    state.copy(
                        images = state.images.map {
                            if (it.uri == uri) it.copy(failed = true) else it
                        },
                        error = throwable.toUserMessage()
                    )
                }
            } finally {
                // Suppose a retry starts token 4 while token 3 is still finishing. Job 3's finally
                // then sees 4 and leaves job 4's entries in place.
                if (uploadTokens[uri] == token) {
                    uploadTokens.remove(uri)
                    uploadJobs.remove(uri)
                }
            }
        }
    }

    private fun cancelUpload(uri: Uri) {
        // Dropping the token before cancelling means the cancelled job's finally no longer
        // matches, so it removes nothing.
        uploadTokens.remove(uri)
        uploadJobs.remove(uri)?.cancel()
    }

    fun publish(onPublished: (Post) -> Unit) {
        val current = _uiState.value
        if (!current.canPublish) return
        // Only images that already have a path contribute one; the others are left out of the
        // post.
        val paths = current.images.mapNotNull(ComposeImage::path)
        // Set synchronously, before the coroutine starts.
        _uiState.update { it.copy(submitting = true, error = null) }
        viewModelScope.launch {
            runCatching { postRepository.create(current.content.trim(), paths, current.category) }
                .onSuccess { post ->
                    _uiState.update { it.copy(submitting = false) }
                    onPublished(post)
                }
                .onFailure { throwable ->
                    _uiState.update {
                        it.copy(submitting = false, error = throwable.toUserMessage())
                    }
                }
        }
    }

    override fun onCleared() {
        // Stops every upload still in flight.
        uploadJobs.values.forEach(Job::cancel)
        uploadJobs.clear()
        super.onCleared()
    }
}
