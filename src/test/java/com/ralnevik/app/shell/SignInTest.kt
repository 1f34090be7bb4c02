/*
 * Checks sign-in, registration with an emailed code, and the avatar step against the test backend.
 * Each test starts from a signed-out or signed-in session, then reads the resulting session or the
 * server's user record. Text fields are addressed by their order among editable nodes, so the
 * helpers depend on the field order of each screen.
 */
package com.ralnevik.app.shell

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ralnevik.app.TestBackend
import com.ralnevik.app.api
import com.ralnevik.app.app
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.signOut
import com.ralnevik.app.waitForText
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The index counts nodes with a set-text action in tree order. On login, 0 is email and 1 is
     * password. On register, 0 to 3 are name, email, password and code.
     */
    private fun field(index: Int) = compose.onAllNodes(hasSetTextAction())[index]

    /** The auth and avatar screens scroll: bring the node into the window before tapping it. */
    private fun tap(text: String) = compose.waitForText(text).performScrollTo().performClick()

    private fun login(email: String, password: String) {
        // Waits for the register link so that the typing goes into the login screen's fields.
        compose.waitForText("立即注册")
        field(0).performTextInput(email)
        field(1).performTextInput(password)
        tap("登录")
    }

    /**
     * Takes the token from the current session, which must exist, and returns avatar_url from the
     * server's user record.
     */
    private fun avatarUrl(): String {
        val token = app().container.sessionStore.session.value!!.token
        return api("GET", "api/v1/users/me", token = token)!!.jsonObject["avatar_url"]!!.jsonPrimitive.content
    }

    @Test fun logInWithEmailAndPassword() {
        val account = newAccount("老周")
        signOut()
        launchApp().use {
            login(account.email, account.password)
            compose.waitForText("开始记录")
            assertEquals(account.userId, app().container.sessionStore.session.value?.userId)
        }
    }

    @Test fun wrongPasswordShowsTheServersMessage() {
        val account = newAccount()
        signOut()
        launchApp().use {
            login(account.email, "not-the-password")
            compose.waitForText("邮箱或密码错误")
        }
    }

    @Test fun registerWithTheEmailedCodeThenPickAPresetAvatar() {
        signOut()
        // A random 8-character prefix keeps the address unused across runs.
        val email = "r${UUID.randomUUID().toString().take(8)}@test.example"
        launchApp().use {
            tap("立即注册")
            compose.waitForText("注册并开始")
            field(0).performTextInput("新酒友")
            field(1).performTextInput(email)
            field(2).performTextInput("password123")
            tap("发验证码")
            // waitForIdle inside the wait lets the send-code request finish before the server is
            // asked for the code it emailed.
            compose.waitUntil(20_000) { compose.waitForIdle(); TestBackend.server.lastEmailCode(email) != null }
            field(3).performTextInput(TestBackend.server.lastEmailCode(email)!!)
            tap("注册并开始")
            compose.waitForText("新酒友，选个头像吧")
            compose.onAllNodesWithContentDescription("默认头像").onFirst().performScrollTo().performClick()
            tap("用这个头像")
            compose.waitForText("开始记录")
            // Picking the first preset stores preset-1 on the server as a full URL under the
            // backend's base URL.
            assertEquals(TestBackend.server.baseUrl + "mojito/avatars/preset-1.webp", avatarUrl())
            // The stub served the eight preset images that the setup screen showed.
            val served = (1..8).map { "GET /mojito/avatars/preset-$it.webp -> 200" }
            compose.waitUntil(20_000) { TestBackend.server.log.containsAll(served) }
        }
    }

    @Test fun skippingTheAvatarLeadsToTheMainTabs() {
        signIn(newAccount())
        // Marking setup as needed before launch makes the app open on the avatar screen for an
        // existing account.
        runBlocking { app().container.sessionStore.markAvatarSetupNeeded() }
        launchApp().use {
            tap("先跳过")
            compose.waitForText("开始记录")
            assertFalse(app().container.sessionStore.avatarSetupNeeded.value)
            // Skipping clears the flag and leaves the server's avatar_url empty.
            assertEquals("", avatarUrl())
        }
    }
}
