package com.ralnevik.app.update

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the self-update flow: automatic update check and download.
 */
class UpdateViewModel(
    private val manager: UpdateManager,
) : ViewModel() {

    private val _state = MutableStateFlow<UpdateState>(UpdateState.Idle)
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    private var downloadJob: Job? = null
    private var meteredConsent = false

    init {
        Log.d(TAG, "init, current=23")
        // The check runs as soon as the view model is created, with no caller needed.
        check()
    }

    /**
     * Looks for a release newer than the installed build and, if one exists,
     * starts downloading it. Failed checks are retried with a growing delay;
     * after the last attempt the state falls back to idle.
     */
    fun check() {
        val current = _state.value
        // These states already hold or await a download, so a repeated check must not reset them
        // to Checking.
        if (current is UpdateState.Ready ||
            current is UpdateState.Downloading ||
            current is UpdateState.AwaitingConsent
        ) {
            return
        }
        viewModelScope.launch {
            _state.value = UpdateState.Checking
            Log.d(TAG, "check started")
            var attempt = 0
            while (true) {
                // Backoff grows linearly: the first attempt runs at once, the second after 3 s,
                // the third after 6 s.
                if (attempt > 0) delay(RETRY_DELAY_MS * attempt)
                try {
                    val update = manager.findUpdate(23)
                    if (update == null) {
                        Log.d(TAG, "already latest")
                        _state.value = UpdateState.Idle
                    } else {
                        Log.d(TAG, "update available: ${update.versionName}")
                        requestDownload(update, automatic = true)
                    }
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    Log.w(TAG, "check failed (attempt $attempt): ${t.message}", t)
                }
                // Three attempts in total (0, 1, 2); the counter is bumped before the test, so the
                // third failure falls back to idle.
                if (++attempt >= 3) {
                    _state.value = UpdateState.Idle
                    return@launch
                }
            }
        }
    }

    /**
     * Advances whatever stage the update flow is in. Returns the install
     * result only when an install was actually attempted.
     */
    fun install(): InstallResult? {
        when (val current = _state.value) {
            // The user agreed to download on a metered network.
            is UpdateState.AwaitingConsent -> {
                // Recorded before starting so later automatic retries skip the metered prompt.
                meteredConsent = true
                startDownload(current.manifest, automatic = false)
            }
            is UpdateState.Downloading -> {
                // A failed download offers a retry; an in-flight one ignores
                // the click.
                if (current.error != null) startDownload(current.manifest, automatic = false)
            }
            is UpdateState.Ready -> {
                if (current.installIssue == InstallIssue.MissingFile) {
                    // The staged installer disappeared — fetch it again
                    // instead of launching an installer that cannot open.
                    requestDownload(current.manifest, automatic = false)
                } else {
                    // Only this branch yields a result; every other stage returns null.
                    return performInstall(current)
                }
            }
            else -> Unit
        }
        return null
    }

    /** Cancels an in-flight download and returns straight to idle. */
    fun dismiss() {
        // The state is reset after cancelling, so a cancelled download never leaves a stale
        // Downloading stage.
        downloadJob?.cancel()
        downloadJob = null
        _state.value = UpdateState.Idle
    }

    private fun requestDownload(manifest: UpdateManifest, automatic: Boolean) {
        // Only background downloads ask for consent; once the user agrees, meteredConsent stays
        // set for the life of this view model.
        if (automatic && !meteredConsent && manager.isMeteredNetwork()) {
            // Never burn the user's data allowance in the background — ask once.
            _state.value = UpdateState.AwaitingConsent(manifest)
        } else {
            startDownload(manifest, automatic)
        }
    }

    private fun startDownload(manifest: UpdateManifest, automatic: Boolean) {
        // Only one download runs at a time; a new request replaces any earlier one.
        downloadJob?.cancel()
        downloadJob = viewModelScope.launch {
            // A staged APK for this manifest skips the network entirely.
            val cached = manager.cachedApk(manifest)
            if (cached != null) {
                _state.value = UpdateState.Ready(manifest, cached)
                return@launch
            }
            var attempt = 0
            var lastError: Throwable? = null
            while (attempt < 3) {
                if (attempt > 0) delay(RETRY_DELAY_MS * attempt)
                // Each attempt starts from a fresh downloading state.
                _state.value = UpdateState.Downloading(
                    manifest = manifest,
                    silent = automatic,
                )
                try {
                    val apk = manager.download(manifest) { progress ->
                        _state.update { current ->
                            if (current is UpdateState.Downloading &&
                                current.manifest.versionCode == manifest.versionCode &&
                                current.error == null
                            ) {
                                current.copy(progress = progress)
                            } else {
                                current
                            }
                        }
                    }
                    _state.value = UpdateState.Ready(manifest, apk)
                    return@launch
                } catch (e: CancellationException) {
                    throw e
                } catch (t: Throwable) {
                    lastError = t
                    Log.w(TAG, "download failed (attempt $attempt): ${t.message}", t)
                }
                attempt++
            }
            // A blank or missing error message is replaced by the fixed retry text.
            val message = lastError?.message?.takeIf { it.isNotBlank() } ?: "下载失败，请稍后重试"
            // The final failure is marked non-automatic, so the stage no longer counts as a
            // background download and install() offers a retry.
            _state.value = UpdateState.Downloading(
                manifest = manifest,
                progress = null,
                error = message,
                silent = false,
            )
        }
    }

    private fun performInstall(ready: UpdateState.Ready): InstallResult {
        // Any exception from install() becomes MissingFile, so the next install() call downloads
        // again.
        val result = runCatching { manager.install(ready.file) }
            .getOrElse { t ->
                // Any failure to start the installer is reported as a missing file.
                Log.w(TAG, "install failed: ${t.message}", t)
                InstallResult.MissingFile
            }
        _state.value = when (result) {
            InstallResult.NeedsPermission -> ready.copy(
                installIssue = InstallIssue.NeedsPermission,
            )
            // A successful start clears any earlier issue while keeping the staged file.
            InstallResult.Started -> ready.copy(installIssue = null)
            InstallResult.MissingFile -> ready.copy(installIssue = InstallIssue.MissingFile)
        }
        return result
    }

    private companion object {
        const val TAG = "MojitoUpdate"
        const val MAX_ATTEMPTS = 2
        const val RETRY_DELAY_MS = 3_000L
    }
}
