/*
 * Checks the 我的帖子 list, reached from the 我的 tab. The list must hold only the signed-in account's
 * posts, let likes reach the server, show posts made meanwhile after a pull to refresh, and drop a
 * post deleted from its detail screen.
 */
package com.ralnevik.app.community

import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import com.ralnevik.app.dialogButton
import com.ralnevik.app.gone
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForText
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyPostsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun onlyMinesLikeAndRefresh() {
        val u = uniq()
        val me = newAccount("我$u")
        val other = newAccount("他$u")
        val first = seedPost(me, "M$u 我的一")
        seedPost(other, "M$u 他的")
        seedPost(me, "M$u 我的二")
        signIn(me)
        launchApp().use {
            compose.openTab("我的")
            compose.waitForText("我的帖子").performScrollTo().performClick()
            compose.waitForText("M$u 我的一")
            compose.waitForText("M$u 我的二")
            // The other account's post, seeded between the two, must not be listed.
            compose.onNodeWithText("M$u 他的", useUnmergedTree = true).assertDoesNotExist()

            compose.onNodeWithTag("post_like_$first").performClick()
            // Polls the server's like count, letting the UI idle between polls, until the like has
            // arrived.
            compose.waitUntil(20_000) { compose.waitForIdle(); postOnServer(first, me)["like_count"]!!.jsonPrimitive.int == 1 }
            compose.onNode(hasTestTag("post_like_$first") and hasText("1")).assertExists()

            // This post is created after the list has loaded, so only a refresh can show it.
            seedPost(me, "M$u 我的三")
            // Drags from just inside the list's top edge down to its bottom, the pull-down gesture
            // that refreshes the list.
            compose.onNode(hasScrollToKeyAction()).performTouchInput { swipeDown(startY = top + 10f, endY = bottom) }
            compose.waitForText("M$u 我的三")
        }
    }

    @Test fun postDeletedFromDetailLeavesTheList() {
        val u = uniq()
        val me = newAccount("删$u")
        seedPost(me, "N$u 留着")
        seedPost(me, "N$u 要删")
        signIn(me)
        launchApp().use {
            compose.openTab("我的")
            compose.waitForText("我的帖子").performScrollTo().performClick()
            compose.waitForText("N$u 要删").performClick()
            compose.waitForText("删除").performClick()
            // The first 删除 opens a dialog, and the dialog's own 删除 button is pressed next.
            compose.dialogButton("删除").performClick()
            compose.waitForText("N$u 留着")
            compose.gone(hasText("N$u 要删"))
        }
    }
}
