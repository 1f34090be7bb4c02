/*
 * Compose UI tests on Robolectric for the profile tab. They cover profile data and stats seeded
 * through the API, the record-sharing switch checked against what another account reads from the
 * server, sign-out, and account deletion. openMe waits for the home screen, opens the tab and
 * waits for its sign-out entry. recordsSeenBy counts the records the server returns for one user's
 * profile when asked with another user's token.
 */
package com.ralnevik.app.me

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ralnevik.app.api
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForText
import java.time.Instant
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 「我的」页：资料与统计、公开记录开关、退出登录、注销账号。 */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openMe() {
        compose.waitForText("开始记录")
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("退出登录")
    }

    private fun recordsSeenBy(viewer: String, ownerId: Long) =
        api("GET", "api/v1/profiles/$ownerId/records", token = viewer)!!.jsonObject["items"]!!.jsonArray.size

    @Test fun meTabShowsNicknameAvatarAndStatsFromTheServer() {
        val me = newAccount("阿秋")
        api("PATCH", "api/v1/users/me", """{"bio":"只喝精酿","avatar_url":"/media/a.png"}""", me.token)
        // 两条记录、三杯，都是拉格
        api("POST", "api/v1/records", """{"drank_at":"${Instant.now()}","items":[{"catalog_id":1,"quantity":1,"unit":"bottle"}]}""", me.token)
        // The two records hold three drink items whose quantities sum to four, and the check below
        // expects 3.
        api("POST", "api/v1/records", """{"drank_at":"${Instant.now()}","items":[{"catalog_id":1,"quantity":1,"unit":"bottle"},{"catalog_id":1,"quantity":2,"unit":"cup"}]}""", me.token)
        signIn(me)
        launchApp().use {
            openMe()
            compose.waitForText("阿秋")
            compose.waitForText("只喝精酿")
            compose.onNodeWithContentDescription("阿秋的头像").assertExists()
            compose.waitForText("拉格")
            // These are exact text matches, so each assertion fails if no node or several nodes
            // show that number.
            compose.onNodeWithText("2").assertExists()
            compose.onNodeWithText("3").assertExists()
        }
    }

    @Test fun shareRecordsSwitchChangesWhatOthersSee() {
        val me = newAccount("小藏")
        val other = newAccount("路人")
        api("POST", "api/v1/records", """{"drank_at":"${Instant.now()}","items":[{"catalog_id":1,"quantity":1,"unit":"bottle"}]}""", me.token)
        // Before the switch, the other account sees the one record.
        assertEquals(1, recordsSeenBy(other.token, me.userId))
        signIn(me)
        launchApp().use {
            openMe()
            compose.waitForText("小藏")
            // onNode needs the switch to be the only toggleable node on screen. The first tap
            // turns sharing off.
            compose.onNode(isToggleable()).performScrollTo().performClick()
            // Polls the server for up to 20 seconds until the other account sees no records. After
            // the second tap it polls until the count is back to one.
            compose.waitUntil(20_000) { compose.waitForIdle(); recordsSeenBy(other.token, me.userId) == 0 }
            compose.onNode(isToggleable()).performClick()
            compose.waitUntil(20_000) { compose.waitForIdle(); recordsSeenBy(other.token, me.userId) == 1 }
        }
    }

    @Test fun logoutReturnsToSignIn() {
        signIn(newAccount("要走"))
        launchApp().use {
            openMe()
            compose.onNodeWithText("退出登录").performScrollTo().performClick()
            // This text belongs to the sign-in screen, so seeing it means the session ended.
            compose.waitForText("立即注册")
        }
    }

    @Test fun deleteAccountAfterConfirmingRemovesIt() {
        val me = newAccount("注销者")
        signIn(me)
        launchApp().use {
            openMe()
            compose.onNodeWithText("注销账号").performScrollTo().performClick()
            // Deletion only goes ahead after the confirm button in the dialog is tapped.
            compose.waitForText("确认注销").performClick()
            compose.waitForText("立即注册")
        }
        // api is expected to throw when the login for the deleted account is rejected, which makes
        // the result a failure.
        val login = runCatching {
            api("POST", "api/v1/auth/login", """{"email":"${me.email}","password":"${me.password}"}""")
        }
        assertTrue(login.isFailure)
    }
}
