/*
 * Downloads an image by URL into memory, works out its MIME type, then writes it either into the
 * shared Pictures collection through MediaStore or into a file in the app cache. Both public
 * methods run on Dispatchers.IO and share download, mimeOf and fileName. saveToGallery reports
 * failure as false, while downloadToCache lets exceptions reach the caller.
 */
package com.ralnevik.app.ui.media

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.ralnevik.app.data.remote.NetworkModule
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 帖子图片的保存与下载：saveToGallery 写入系统相册（Pictures/酒志），
 * downloadToCache 下载到 cacheDir/images/ 供分享（FileProvider 路径包含该目录）。
 */
class ImageSaver(context: Context) {

    /**
     * Only the application context is kept, so an instance does not hold on to the Context it was
     * built with, such as an activity.
     */
    private val appContext = context.applicationContext

    // 图片不需要登录态，用独立的客户端。
    private val client = OkHttpClient()

    /**
     * Saves the image into MediaStore on API 29+. Returns false on any failure, and below API 29
     * (no storage permission is held), so the caller falls back to sharing.
     */
    suspend fun saveToGallery(url: String): Boolean = withContext(Dispatchers.IO) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@withContext false
        val resolver = appContext.contentResolver
        runCatching {
            val (bytes, mime) = download(url)
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName(url, mime))
                put(MediaStore.Images.Media.MIME_TYPE, mime)
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/酒志")
                // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are
                // written and it is set back to 0.
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw IOException("相册写入失败")
            try {
                resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("相册写入失败")
                resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
            } catch (t: Throwable) {
                // 写入失败时删掉半成品条目。
                runCatching { resolver.delete(uri, null, null) }
                // Rethrowing after the cleanup lets the outer runCatching turn the failure into
                // false.
                throw t
            }
            true
        }.getOrDefault(false)
    }

    /** Downloads the image into cacheDir/images/; throws on failure. */
    suspend fun downloadToCache(url: String): File = withContext(Dispatchers.IO) {
        val (bytes, mime) = download(url)
        val dir = File(appContext.cacheDir, "images").apply { mkdirs() }
        File(dir, fileName(url, mime)).apply { writeBytes(bytes) }
    }

    /**
     * execute blocks the calling thread, which is why both public methods switch to Dispatchers.IO
     * first; the whole body is read into memory.
     */
    private fun download(url: String): Pair<ByteArray, String> {
        val request = Request.Builder().url(NetworkModule.absoluteUrl(url)).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("图片下载失败（HTTP ${response.code}）")
            val body = response.body ?: throw IOException("图片下载失败")
            val bytes = body.bytes()
            // Only type/subtype of the Content-Type is passed on, which drops parameters such as a
            // charset.
            return bytes to mimeOf(bytes, body.contentType()?.let { "${it.type}/${it.subtype}" })
        }
    }

    /** The server's image type is used when given; otherwise the magic bytes decide (JPEG by default). */
    private fun mimeOf(bytes: ByteArray, header: String?): String = when {
        header != null && header.startsWith("image/") -> header
        bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF" &&
            String(bytes, 8, 4, Charsets.US_ASCII) == "WEBP" -> "image/webp"
        bytes.size >= 4 && bytes[0] == 0x89.toByte() && String(bytes, 1, 3, Charsets.US_ASCII) == "PNG" -> "image/png"
        bytes.size >= 3 && String(bytes, 0, 3, Charsets.US_ASCII) == "GIF" -> "image/gif"
        else -> "image/jpeg"
    }

    /** Same URL → same name, so repeated downloads overwrite one cache file. */
    private fun fileName(url: String, mime: String): String {
        val ext = when (mime) {
            "image/png" -> "png"
            "image/webp" -> "webp"
            "image/gif" -> "gif"
            else -> "jpg"
        }
        // String.hashCode depends only on the characters, so the name is stable across runs; a
        // hash of 255 with image/png gives mojito_ff.png.
        return "mojito_${Integer.toHexString(url.hashCode())}.$ext"
    }
}
