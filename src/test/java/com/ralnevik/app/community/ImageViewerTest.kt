/*
 * Opens a post's only image in the full-screen viewer and checks zoom and close taps, sharing, and
 * saving with its share-sheet fallback. The post is seeded with a real uploaded PNG, so the viewer
 * has an actual image to load. Each gesture is followed by mainClock.advanceTimeBy(1_000), so the
 * Compose clock moves a full second past tap timeouts and animations.
 */
package com.ralnevik.app.community

import android.content.Intent
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.ralnevik.app.app
import com.ralnevik.app.gone
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.nextSharedUri
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {
    @get:Rule val compose = createEmptyComposeRule()

    private fun openViewer() {
        compose.onNodeWithContentDescription("帖子图片 1，点按查看大图").performClick()
        // 分享 shows while the viewer is open and is gone once it closes, so it marks the viewer as
        // shown.
        compose.waitForText("分享")
    }

    @Test fun opensZoomsSavesAndShares() {
        val u = uniq()
        val other = newAccount("图$u")
        // uploadPng returns the stored path, which becomes the post's single image.
        seedPost(other, "I$u 一张图", images = listOf(uploadPng(other)))
        signIn(newAccount("看图的"))
        launchApp().use {
            compose.openTab("动态")
            compose.waitForText("I$u 一张图").performClick()
            compose.waitForTag("post_detail_like")
            openViewer()

            // Double tap zooms in; a tap then only resets the zoom, the next one closes the viewer.
            val big = compose.onNodeWithContentDescription("帖子大图")
            big.performTouchInput { doubleClick() }
            compose.mainClock.advanceTimeBy(1_000)
            big.performTouchInput { click() }
            compose.mainClock.advanceTimeBy(1_000)
            compose.onNodeWithText("分享", useUnmergedTree = true).assertExists()
            big.performTouchInput { click() }
            compose.mainClock.advanceTimeBy(1_000)
            compose.gone(hasText("分享"))

            openViewer()
            compose.onNodeWithText("分享", useUnmergedTree = true).performClick()
            // The share button hands over the image, checked with the type image/png.
            compose.nextSharedUri("image/png")

            // Saving goes to the gallery, or falls back to the share sheet.
            compose.onNodeWithText("保存", useUnmergedTree = true).performClick()
            compose.waitUntil(20_000) {
                compose.waitForIdle()
                // Either the saved toast or any started activity ends the wait.
                // peekNextStartedActivity leaves the activity queued for the check below.
                ShadowToast.getTextOfLatestToast() == "已保存到相册" || shadowOf(app()).peekNextStartedActivity() != null
            }
            if (ShadowToast.getTextOfLatestToast() != "已保存到相册") {
                // Without the toast, the started activity must be the chooser, the share-sheet
                // fallback.
                assertTrue(shadowOf(app()).nextStartedActivity.action == Intent.ACTION_CHOOSER)
            }
        }
    }
}
