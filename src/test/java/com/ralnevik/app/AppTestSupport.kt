package com.ralnevik.app

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ralnevik.app.domain.model.Session
import com.ralnevik.app.export.FILE_PROVIDER_AUTHORITY
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/**
 * The backend replacement from stubs/, started once per test JVM; the app's base-URL and
 * avatar-host settings point at it.
 */
object TestBackend {
    val server: StubServer by lazy { StubServer().start() }

    fun use(): StubServer = server.also {
        System.setProperty("mojito.baseUrl", it.baseUrl)
        System.setProperty("mojito.avatarHost", it.baseUrl)
    }
}

/** An account made on the replacement for a test, through its own HTTP API. */
data class Account(val email: String, val password: String, val nickname: String, val token: String, val userId: Long)

fun app(): MojitoApplication = ApplicationProvider.getApplicationContext()

/** Plain JSON call to the replacement (for seeding what another user does); returns the envelope's data. */
fun api(method: String, path: String, body: String? = null, token: String? = null): JsonElement? {
    val request = Request.Builder().url(TestBackend.use().baseUrl + path)
        .method(method, body?.toRequestBody("application/json; charset=UTF-8".toMediaType())
            ?: if (method == "GET" || method == "DELETE") null else ByteArray(0).toRequestBody())
    token?.let { request.header("Authorization", "Bearer $it") }
    val text = OkHttpClient().newCall(request.build()).execute().use { it.body!!.string() }
    val envelope = Json.parseToJsonElement(text).jsonObject
    check(envelope["code"]?.jsonPrimitive?.content == "0") { "$method $path: $text" }
    return envelope["data"]
}

fun newAccount(nickname: String = "酒友", password: String = "password123"): Account {
    val email = "u${UUID.randomUUID().toString().take(8)}@test.example"
    api("POST", "api/v1/auth/email-code", """{"email":"$email"}""")
    val code = TestBackend.server.lastEmailCode(email)!!
    val data = api("POST", "api/v1/auth/register",
        """{"email":"$email","password":"$password","code":"$code","nickname":"$nickname"}""")!!.jsonObject
    val user = (data["user"] as JsonObject)
    return Account(email, password, nickname, data["token"]!!.jsonPrimitive.content, user["id"]!!.jsonPrimitive.long)
}

/** Stores the account as the app's session, as a finished sign-in leaves it. */
fun signIn(account: Account) = runBlocking {
    app().container.sessionStore.save(Session(account.token, account.userId, account.nickname))
}

fun signOut() = runBlocking { app().container.sessionStore.clear() }

fun launchApp(): ActivityScenario<MainActivity> {
    TestBackend.use()
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 20_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = substring, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithText(text, substring = substring, useUnmergedTree = true)
}

fun ComposeTestRule.waitForTag(tag: String, timeoutMs: Long = 20_000): SemanticsNodeInteraction {
    waitUntil(timeoutMs) { onAllNodesWithTag(tag, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    return onNodeWithTag(tag, useUnmergedTree = true)
}

/** Runs main-thread work (view-model coroutines resuming after HTTP) until [done] holds. */
internal fun idleUntil(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** The button with [text] in the open dialog. */
fun ComposeTestRule.dialogButton(text: String): SemanticsNodeInteraction =
    onNode(hasText(text) and hasAnyAncestor(isDialog()), useUnmergedTree = true)

fun ComposeTestRule.gone(matcher: SemanticsMatcher, timeoutMs: Long = 20_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

/**
 * The file that the next share sheet the app starts offers: a chooser around ACTION_SEND of [type],
 * streamed through the app's FileProvider. Idles the UI between looks so main-thread work runs.
 */
fun ComposeTestRule.nextSharedUri(type: String): Uri {
    waitUntil(20_000) { waitForIdle(); shadowOf(app()).peekNextStartedActivity() != null }
    val chooser = shadowOf(app()).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND to type, send.action to send.type)
    val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    assertEquals("content" to FILE_PROVIDER_AUTHORITY, uri.scheme to uri.authority)
    return uri
}
