package com.ralnevik.app.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import com.ralnevik.app.data.remote.MojitoApi
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.domain.repository.UploadException
import com.ralnevik.app.domain.repository.UploadRepository
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * Uploads images as a multipart request, re-encoding decodable images to WebP first and
 * reporting upload progress while the body is written.
 */
class UploadRepositoryImpl(
    private val api: MojitoApi,
    private val context: Context,
) : UploadRepository {

    override suspend fun upload(uri: Uri, onProgress: (Float) -> Unit): String =
        withContext(Dispatchers.IO) {
            val image = try {
                compress(uri)
            } catch (e: CancellationException) {
                throw e
            } catch (e: UploadException) {
                throw e
            } catch (e: OutOfMemoryError) {
                throw UploadException("图片过大，请选择较小的图片")
            } catch (e: SecurityException) {
                throw UploadException("没有读取图片的权限，请重新选择")
            } catch (e: Exception) {
                throw UploadException("图片处理失败，请换一张 JPG / PNG 图片重试")
            }
            uploadBytes(image, onProgress)
        }

    override suspend fun upload(bitmap: Bitmap, onProgress: (Float) -> Unit): String =
        withContext(Dispatchers.IO) {
            val bytes = try {
                encodeWebP(bitmap)
            } catch (e: CancellationException) {
                throw e
            } catch (e: UploadException) {
                throw e
            } catch (e: OutOfMemoryError) {
                throw UploadException("图片过大，请选择较小的图片")
            } catch (e: Exception) {
                throw UploadException("图片处理失败，请重试")
            }
            uploadBytes(EncodedImage(bytes, WEBP_MIME, WEBP_FILE_NAME), onProgress)
        }

    private suspend fun uploadBytes(
        image: EncodedImage,
        onProgress: (Float) -> Unit,
    ): String {
        val body = ProgressRequestBody(
            bytes = image.bytes,
            contentType = image.mime.toMediaType(),
            onProgress = onProgress,
        )
        // The form field name is "file"; the server is expected to read the upload from that
        // field.
        val part = MultipartBody.Part.createFormData("file", image.fileName, body)
        return apiCall { api.upload(part) }.url
    }

    /**
     * Decode → downscale → re-encode to WebP. When the bytes cannot be decoded, the original is
     * passed through unchanged only if it is a supported format within the size cap.
     */
    private fun compress(uri: Uri): EncodedImage {
        val input = context.contentResolver.openInputStream(uri)
            ?: throw UploadException("无法读取所选图片，请重新选择")
        val raw = input.use { it.readBytes() }

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // Reads only the header; outWidth and outHeight stay at -1 when the format is not
        // recognized, and then no pixels are decoded.
        BitmapFactory.decodeByteArray(raw, 0, raw.size, bounds)

        val bitmap = if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            decodeBitmap(raw, bounds)
        } else {
            null
        }
        if (bitmap == null) {
            // Not decodable here (e.g. HEIC). Only pass it through if it is a supported format
            // within the size cap.
            val mime = detectMime(raw)
            // Undecodable bytes go out unchanged only when their magic bytes mark JPEG, PNG or
            // WebP and they fit the 9 MiB cap; HEIC is never passed through.
            if (mime !in SUPPORTED_MIME || raw.size > MAX_ORIGINAL_BYTES) {
                val message = if (mime == "image/heic" || mime == "image/heif") {
                    "当前系统无法读取这张 HEIC 图片，请换一张 JPG / PNG"
                } else {
                    "无法解码这张图片，请换一张 JPG / PNG"
                }
                throw UploadException(message)
            }
            // getValue cannot fail here, because every mime that passes the check above has an
            // entry in RAW_EXTENSIONS.
            return EncodedImage(raw, mime, "upload${RAW_EXTENSIONS.getValue(mime)}")
        }

        val scaled = scaleDown(bitmap)
        try {
            return EncodedImage(
                bytes = encodeWebP(scaled),
                mime = WEBP_MIME,
                fileName = WEBP_FILE_NAME,
            )
        } finally {
            // The identity check avoids recycling the same bitmap twice when scaleDown returned
            // its input.
            if (scaled !== bitmap) scaled.recycle()
            bitmap.recycle()
        }
    }

    /** Re-encode to WebP; [quality] is 0..100. */
    private fun encodeWebP(bitmap: Bitmap, quality: Int = WEBP_QUALITY): ByteArray =
        ByteArrayOutputStream().use { out ->
            if (!bitmap.compress(webpFormat(), quality, out)) {
                throw UploadException("图片压缩失败，请换一张图片重试")
            }
            out.toByteArray()
        }

    /** API 30 separates lossy/lossless WebP; older platforms only expose the generic format. */
    @Suppress("DEPRECATION")
    private fun webpFormat(): Bitmap.CompressFormat =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bitmap.CompressFormat.WEBP_LOSSY
        } else {
            Bitmap.CompressFormat.WEBP
        }

    /**
     * Decodes [raw] subsampled by a power of two so large sources don't allocate their full
     * pixels. Uses [ImageDecoder] where available and falls back to [BitmapFactory]; returns
     * null when neither can decode.
     */
    private fun decodeBitmap(raw: ByteArray, bounds: BitmapFactory.Options): Bitmap? {
        val target = sampleSize(bounds.outWidth, bounds.outHeight, MAX_DIMENSION)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            runCatching {
                val source = ImageDecoder.createSource(ByteBuffer.wrap(raw))
                // The return leaves decodeBitmap directly; if ImageDecoder throws, runCatching
                // swallows the error and the BitmapFactory path below is tried.
                return ImageDecoder.decodeBitmap(source) { decoder, _, _ ->
                    // Decode into a software, immutable bitmap.
                    decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    // The same power-of-two sample size as the BitmapFactory path, so both
                    // decoders produce the same dimensions.
                    decoder.setTargetSampleSize(target)
                    decoder.isMutableRequired = false
                }
            }
        }
        return runCatching {
            BitmapFactory.decodeByteArray(
                raw,
                0,
                raw.size,
                BitmapFactory.Options().apply { inSampleSize = target },
            )
        }.getOrNull()
    }

    private fun scaleDown(bitmap: Bitmap): Bitmap {
        val longest = maxOf(bitmap.width, bitmap.height)
        // Sampling leaves the longest side between MAX_DIMENSION and twice it; this step brings it
        // down to exactly MAX_DIMENSION.
        if (longest <= MAX_DIMENSION) return bitmap

        val ratio = MAX_DIMENSION.toFloat() / longest
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).toInt().coerceAtLeast(1),
            (bitmap.height * ratio).toInt().coerceAtLeast(1),
            /* filter = */ true,
        )
    }

    /** Sniff the real format from magic bytes — never trust the URI extension or reported MIME. */
    private fun detectMime(bytes: ByteArray): String = when {
        // Checks the JPEG SOI marker followed by the start of the next marker.
        bytes.size >= 3 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte() -> "image/jpeg"

        // Requires 8 bytes but matches only the first four bytes of the PNG signature.
        bytes.size >= 8 &&
            bytes[0] == 0x89.toByte() &&
            bytes[1] == 0x50.toByte() &&
            bytes[2] == 0x4E.toByte() &&
            bytes[3] == 0x47.toByte() -> "image/png"

        bytes.size >= 12 &&
            bytes.copyOfRange(0, 4).contentEquals("RIFF".toByteArray()) &&
            bytes.copyOfRange(8, 12).contentEquals("WEBP".toByteArray()) -> "image/webp"

        // ISO-BMFF containers: the major brand at offset 8 decides HEIC; other brands fall back to
        // octet-stream and are rejected.
        bytes.size >= 12 &&
            bytes.copyOfRange(4, 8).contentEquals("ftyp".toByteArray()) -> when (
            String(bytes, 8, 4, Charsets.UTF_8)
        ) {
            "heic", "heix", "hevc", "mif1" -> "image/heic"
            else -> "application/octet-stream"
        }

        else -> "application/octet-stream"
    }

    private fun sampleSize(width: Int, height: Int, max: Int): Int {
        var size = 1
        var w = width
        var h = height
        // Halves both sides until another halving would drop the longer side below max, so the
        // decoded image keeps its longest side at or above max. Example: 4000x3000 with max 1600
        // gives 2 (2000x1500); 3199x100 gives 1.
        while (w / 2 >= max || h / 2 >= max) {
            w /= 2
            h /= 2
            size *= 2
        }
        return size
    }

    private data class EncodedImage(
        val bytes: ByteArray,
        val mime: String,
        val fileName: String,
    )

    private companion object {
        /** Longest side of a re-encoded image, in pixels. */
        const val MAX_DIMENSION = 1600

        const val WEBP_QUALITY = 85
        const val WEBP_MIME = "image/webp"
        const val WEBP_FILE_NAME = "upload.webp"

        /** Largest original passed through unchanged when it cannot be decoded. */
        const val MAX_ORIGINAL_BYTES = 9 * 1024 * 1024

        val SUPPORTED_MIME = setOf("image/jpeg", "image/png", "image/webp")

        val RAW_EXTENSIONS = mapOf(
            "image/jpeg" to ".jpg",
            "image/png" to ".png",
            "image/webp" to ".webp",
        )
    }

    /**
     * Streams [bytes] in chunks, reporting the written fraction in `[0, 1]` to [onProgress] at
     * most once per percent, and `1f` when done.
     */
    private class ProgressRequestBody(
        private val bytes: ByteArray,
        private val contentType: MediaType,
        private val onProgress: (Float) -> Unit,
    ) : RequestBody() {

        override fun contentType(): MediaType = contentType
        /**
         * A known length lets OkHttp send Content-Length instead of chunked transfer encoding.
         */
        override fun contentLength(): Long = bytes.size.toLong()

        override fun writeTo(sink: BufferedSink) {
            // These counters are local, so a retried writeTo starts again from 0 and progress can
            // go backwards.
            var written = 0
            var lastPercent = -1
            while (written < bytes.size) {
                val chunk = minOf(CHUNK_SIZE, bytes.size - written)
                // Each chunk is at most CHUNK_SIZE bytes, so progress can be reported between
                // writes instead of only once the whole body is sent.
                sink.write(bytes, written, chunk)
                written += chunk

                // Report at most once per percent.
                val percent = written * 100 / bytes.size
                if (percent != lastPercent) {
                    lastPercent = percent
                    report(written.toFloat() / bytes.size)
                }
            }
            // Also fires for an empty body, where the loop never runs, so callers always receive
            // 1f.
            report(1f)
        }

        private fun report(fraction: Float) {
            try {
                onProgress(fraction)
            } catch (_: Exception) {
                // Progress is cosmetic; a throwing callback must not abort the transfer.
            }
        }

        private companion object {
            const val CHUNK_SIZE = 16 * 1024
        }
    }
}
