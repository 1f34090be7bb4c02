/*
 * Models the in-app update flow as a sealed set of stages; the stages after Checking each carry
 * the UpdateManifest in question, and Ready also holds the downloaded file.
 */
package com.ralnevik.app.update

import java.io.File

/**
 * Stages of the in-app update flow.
 */
sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data class Downloading(
        val manifest: UpdateManifest,
        val progress: Float? = null,
        val error: String? = null,
        val silent: Boolean = false,
    ) : UpdateState
    /**
     * installIssue defaults to null, so a Ready built from only a manifest and file records no
     * install issue.
     */
    data class Ready(val manifest: UpdateManifest, val file: File, val installIssue: InstallIssue? = null) : UpdateState
    data class AwaitingConsent(val manifest: UpdateManifest) : UpdateState
}
