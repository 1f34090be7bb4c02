package com.ralnevik.app.domain.repository

import android.graphics.Bitmap
import android.net.Uri

interface UploadRepository {
    /**
     * Uploads the image and returns the URL the server stored it under; onProgress receives the
     * written fraction in [0, 1].
     */
    suspend fun upload(uri: Uri, onProgress: (Float) -> Unit = {}): String
    suspend fun upload(bitmap: Bitmap, onProgress: (Float) -> Unit = {}): String
}
