/*
 * Compose UI tests on Robolectric for the edit-profile screen. Each test signs in a fresh account,
 * launches the app and opens the editor from the profile tab. Where a save is expected, the result
 * is read back through the users/me endpoint after the app has closed. The avatar case writes a
 * real PNG, returns it as the result of the activity the app starts for picking, and waits through
 * the crop step before saving. The other tests cover removal, the discard prompt, the
 * blank-nickname rule and the 32-character cap.
 */
package com.ralnevik.app.me

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.ralnevik.app.Account
import com.ralnevik.app.api
import com.ralnevik.app.app
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 编辑资料：昵称与简介、选图裁剪上传头像、移除头像、未保存离开、昵称规则。 */
@RunWith(RobolectricTestRunner::class)
class EditProfileTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Reads one field of the signed-in user from users/me as its string content. The !! make a
     * missing body or field fail the test.
     */
    private fun me(account: Account, field: String) =
        api("GET", "api/v1/users/me", token = account.token)!!.jsonObject[field]!!.jsonPrimitive.content

    private fun openEditProfile() {
        // Waiting for the home screen first means the tab bar is there before the profile tab is
        // tapped.
        compose.waitForText("开始记录")
        compose.onNodeWithText("我的").performClick()
        compose.waitForText("编辑资料").performScrollTo().performClick()
        // The nickname field's tag marks the editor as open, so later lookups by tag find their
        // fields.
        compose.waitForTag("edit_nickname")
    }

    /**
     * Scrolls the button into view first because the form can run past the screen height.
     */
    private fun save() = compose.onNodeWithText("保存").performScrollTo().performClick()

    @Test fun changedNicknameAndBioAreSaved() {
        val me = newAccount("旧名")
        signIn(me)
        launchApp().use {
            openEditProfile()
            compose.onNodeWithTag("edit_nickname").performTextReplacement("新名")
            compose.onNodeWithTag("edit_bio").performTextReplacement("周末小酌")
            save()
            // This label is on the profile tab, so seeing it means saving closed the editor.
            compose.waitForText("退出登录")
            compose.waitForText("新名")
        }
        assertEquals("新名", me(me, "nickname"))
        assertEquals("周末小酌", me(me, "bio"))
    }

    @Test fun pickedImageIsCroppedAndUploadedAsAvatar() {
        val me = newAccount("头像君")
        signIn(me)
        // Writes an orange 96×64 PNG into the app cache, drawn with java.awt on the test JVM. Its
        // file Uri becomes the picker result below.
        val picked = File(app().cacheDir, "picked.png").apply {
            val img = BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB)
            img.createGraphics().apply { color = Color.ORANGE; fillRect(0, 0, 96, 64); dispose() }
            ImageIO.write(img, "png", this)
        }
        launchApp().use { scenario ->
            openEditProfile()
            compose.onNodeWithText("头").performClick()   // 头像占位的首字，点头像选图
            scenario.onActivity { activity ->
                val shadow = shadowOf(activity)
                // Takes the intent the app started for a result after the avatar tap. It answers
                // that intent with RESULT_OK and the file's Uri, as a picker would.
                val request = shadow.nextStartedActivityForResult
                shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
            }
            compose.waitForTag("avatar_crop_confirm")
            // The confirm button appears before it is enabled, so the test polls for up to 20
            // seconds until the enabled assertion passes.
            compose.waitUntil(20_000) {
                runCatching { compose.onNodeWithTag("avatar_crop_confirm").assertIsEnabled() }.isSuccess
            }
            compose.onNodeWithTag("avatar_crop_confirm").performClick()
            // The remove option shows once an avatar is set, which confirms the crop was taken.
            compose.waitForText("移除头像")
            save()
            compose.waitForText("退出登录")
        }
        // After the upload, the saved URL is expected to point under /media/.
        assertTrue(me(me, "avatar_url").contains("/media/"))
    }

    @Test fun removedAvatarIsSaved() {
        val me = newAccount("去头像")
        // Gives the account an avatar URL directly so that the editor offers removal.
        api("PATCH", "api/v1/users/me", """{"avatar_url":"/media/old.png"}""", me.token)
        signIn(me)
        launchApp().use {
            openEditProfile()
            compose.waitForText("移除头像").performClick()
            save()
            compose.waitForText("退出登录")
        }
        // Removal is saved as an empty URL.
        assertEquals("", me(me, "avatar_url"))
    }

    @Test fun leavingWithUnsavedChangesAsksFirst() {
        val me = newAccount("犹豫")
        signIn(me)
        launchApp().use {
            openEditProfile()
            // Changing the bio makes the form differ from what is saved, so Back asks before
            // leaving.
            compose.onNodeWithTag("edit_bio").performTextReplacement("还没想好")
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("放弃修改？")
            compose.onNodeWithText("放弃").performClick()
            compose.waitForText("退出登录")
        }
        // The bio is still empty on the server because the edit was discarded.
        assertEquals("", me(me, "bio"))
    }

    @Test fun emptyNicknameIsRefused() {
        signIn(newAccount("留名"))
        launchApp().use {
            openEditProfile()
            // Three spaces count as empty, so saving stays disabled.
            compose.onNodeWithTag("edit_nickname").performTextReplacement("   ")
            compose.onNodeWithText("保存").performScrollTo().assertIsNotEnabled()
        }
    }

    @Test fun nicknameIsCappedAt32CharactersCountingEmojiAsOne() {
        val me = newAccount("长名")
        signIn(me)
        launchApp().use {
            openEditProfile()
            // Each 🍺 takes two UTF-16 chars. The 32/32 counter shows the cap counts per emoji, so
            // 40 are cut to 32 emoji rather than 16.
            compose.onNodeWithTag("edit_nickname").performTextReplacement("🍺".repeat(40))
            compose.waitForText("32/32")
            save()
            compose.waitForText("退出登录")
        }
        assertEquals("🍺".repeat(32), me(me, "nickname"))
    }
}
