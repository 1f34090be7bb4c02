package com.ralnevik.app.update

/**
 * Outcome of [UpdateManager.install].
 */
enum class InstallResult {
    /** The system installer was launched. */
    Started,

    /** The user has not allowed this app to install unknown apps yet. */
    NeedsPermission,

    /** The staged APK is gone. */
    MissingFile,
}
