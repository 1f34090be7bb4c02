package com.ralnevik.app.update

import kotlinx.serialization.Serializable

/**
 * Update manifest describing the latest published build: its version, where to
 * download the APK, the expected SHA-256 of the APK, a changelog and whether the
 * update is forced.
 */
@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String = "",
    val changelog: String = "",
    val force: Boolean = false,
) {
    /**
     * Whether this manifest describes something newer than the installed build.
     * An older or equal versionCode is never treated as an update.
     */
    fun isNewerThan(currentVersionCode: Int): Boolean = versionCode > currentVersionCode
}
