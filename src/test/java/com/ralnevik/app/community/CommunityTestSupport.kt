/*
 * Helpers for the community checks. They create posts, comments and image uploads on the test
 * backend, read server state back to compare with the screen, and find or tap nodes in the Compose
 * tree. The seeding helpers return server ids, which callers put into test tags such as
 * post_like_<id> and use as lazy list keys. The !! and jsonObject calls make a missing or
 * malformed reply throw instead of returning null.
 */
package com.ralnevik.app.community

import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import com.ralnevik.app.Account
import com.ralnevik.app.TestBackend
import com.ralnevik.app.api
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

// Seeding what another user does, through the replacement's HTTP API.

internal fun uniq(): String = UUID.randomUUID().toString().take(6)

/**
 * Image entries are paths as uploadPng returns them. The id is read straight from the reply
 * object.
 */
internal fun seedPost(acc: Account, content: String, category: String = "other", images: List<String> = emptyList()): Long {
    val body = JsonObject(mapOf("content" to JsonPrimitive(content), "category" to JsonPrimitive(category),
        "images" to JsonArray(images.map(::JsonPrimitive))))
    return api("POST", "api/v1/posts", body.toString(), acc.token)!!.jsonObject["id"]!!.jsonPrimitive.long
}

internal fun seedComment(acc: Account, postId: Long, content: String): Long =
    api("POST", "api/v1/posts/$postId/comments", JsonObject(mapOf("content" to JsonPrimitive(content))).toString(), acc.token)!!
        .jsonObject["id"]!!.jsonPrimitive.long

/**
 * Reads the post as [viewer] sees it, so per-viewer fields such as liked reflect that account.
 */
internal fun postOnServer(id: Long, viewer: Account): JsonObject = api("GET", "api/v1/posts/$id", null, viewer.token)!!.jsonObject

/**
 * limit=100 fetches all the comments made here, at most 23, in one request.
 */
internal fun commentsOnServer(postId: Long, viewer: Account): List<JsonObject> =
    api("GET", "api/v1/posts/$postId/comments?limit=100", null, viewer.token)!!.jsonObject["items"]!!.jsonArray.map { it.jsonObject }

/**
 * Filters by author_id, and limit=100 covers every post one account makes in these checks.
 */
internal fun postsOf(author: Account): List<JsonObject> =
    api("GET", "api/v1/posts?author_id=${author.userId}&limit=100", null, author.token)!!.jsonObject["items"]!!.jsonArray.map { it.jsonObject }

/** A small real PNG. */
internal fun pngBytes(rgb: Int): ByteArray {
    // Every one of the 16×16 pixels gets the single colour [rgb] before the image is encoded as
    // PNG in memory.
    val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, rgb)
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/** Multipart upload as the app does it; returns the stored path ("/media/..."). */
internal fun uploadPng(acc: Account, rgb: Int = 0xC08040): String {
    // The boundary gets a random suffix so it is unlikely to occur inside the image bytes.
    val boundary = "b${uniq()}"
    val conn = URL(TestBackend.use().baseUrl + "api/v1/uploads").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("Authorization", "Bearer ${acc.token}")
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
    conn.outputStream.use {
        // The part header uses CRLF line ends and ends with a blank line before the bytes. The
        // form field is named file.
        it.write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.png\"\r\nContent-Type: image/png\r\n\r\n".toByteArray())
        it.write(pngBytes(rgb))
        // The closing delimiter is the boundary followed by two dashes.
        it.write("\r\n--$boundary--\r\n".toByteArray())
    }
    // The reply is parsed by hand, and the stored path sits under data.url. An error status makes
    // reading inputStream throw, which fails the caller.
    val env = Json.parseToJsonElement(conn.inputStream.bufferedReader().use { it.readText() }).jsonObject
    return env["data"]!!.jsonObject["url"]!!.jsonPrimitive.content
}

// UI helpers.

/** Opens a main tab by its bottom-bar label (the first node with that text). */
internal fun ComposeTestRule.openTab(label: String) {
    // Waits up to 20 seconds for a node with the label to be composed before tapping it.
    waitUntil(20_000) { onAllNodesWithText(label, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    onAllNodesWithText(label, useUnmergedTree = true).onFirst().performClick()
}

/** Unclipped top of the placed node with [text] (lazy lists may hold unplaced copies). */
internal fun ComposeTestRule.topOf(text: String): Float =
    onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().firstOrNull { it.layoutInfo.isPlaced }?.positionInRoot?.y ?: error(dump(text))

/**
 * Lists every node whose text contains [sub], with its text, placed flag, bounds and id. topOf
 * uses this as its error message when no placed node is found.
 */
internal fun ComposeTestRule.dump(sub: String): String =
    onAllNodes(androidx.compose.ui.test.hasText(sub, substring = true), useUnmergedTree = true).fetchSemanticsNodes().joinToString("\n") {
        "${it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text)} placed=${it.layoutInfo.isPlaced} b=${it.boundsInRoot} id=${it.id}"
    }
