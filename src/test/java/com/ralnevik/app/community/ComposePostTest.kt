/*
 * Walks through writing a post. The publish button stays disabled for blank text. Text plus two
 * photos, picked through a faked system picker, publish and show first in the feed. Opening
 * compose again shows an empty form. The picker is answered through Robolectric's activity shadow,
 * which replies to the intent the app started with a ClipData of PNG file URIs from the cache dir.
 * The server's post list for the author confirms what was and was not stored.
 */
package com.ralnevik.app.community

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ralnevik.app.MainActivity
import com.ralnevik.app.app
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import java.io.File
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ComposePostTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun emptyIsRefusedThenTextAndTwoPhotosPublishToTopAndComposeStartsEmptyAgain() {
        val other = newAccount("先来的")
        val u = uniq()
        seedPost(other, "C$u 早一点的帖子")
        val me = newAccount("发帖人")
        signIn(me)
        launchApp().use { scenario ->
            compose.openTab("动态")
            compose.waitForText("C$u 早一点的帖子")
            compose.waitForText("发帖").performClick()

            // Neither text nor photo (blank text counts as none): the screen refuses to publish.
            compose.waitForTag("compose_content").performTextInput("   ")
            // The disabled button is still tapped, to show that the tap does nothing.
            compose.onNodeWithTag("compose_publish").assertIsNotEnabled().performClick()
            compose.waitForIdle()
            compose.onNodeWithTag("compose_content").assertExists()
            // Nothing reached the server for this account.
            assertTrue(postsOf(me).isEmpty())

            compose.onNodeWithTag("compose_content").performTextReplacement("C$u 两张图的新帖")
            // Two PNGs of different colours are picked in one go.
            pickPhotos(scenario.activity(), listOf(photo("p1.png", 0xAA2211), photo("p2.png", 0x1122AA)))
            // Publishing waits until both uploads finished.
            compose.waitUntil(20_000) {
                // A node is enabled exactly when its semantics carry no Disabled entry.
                compose.onNodeWithTag("compose_publish").fetchSemanticsNode().config.getOrNull(SemanticsProperties.Disabled) == null
            }
            compose.onNodeWithTag("compose_publish").performClick()

            compose.waitForText("C$u 两张图的新帖")
            // single() fails unless exactly one post by this account exists.
            val mine = postsOf(me).single()
            assertEquals(2, mine["images"]!!.jsonArray.size)
            // The first child of the scrollable list is the topmost item, which must be the new
            // post, ahead of the older seeded one.
            compose.onNode(hasScrollToKeyAction()).onChildren().onFirst().assert(hasText("C$u 两张图的新帖"))
            // A description for image 2 shows that the card renders the second uploaded image too.
            compose.onAllNodes(hasContentDescription("帖子图片 2，点按查看大图")).fetchSemanticsNodes().let { assertTrue(it.isNotEmpty()) }

            // A new compose entry has its own, fresh view model.
            compose.waitForText("发帖").performClick()
            // The empty text, the placeholder, the absence of remove buttons and the disabled
            // publish button together show the form kept nothing from the last post.
            compose.waitForTag("compose_content").assertTextEquals("")
            compose.waitForText("分享此刻的酒和心情…")
            compose.onNodeWithContentDescription("移除").assertDoesNotExist()
            compose.onNodeWithTag("compose_publish").assertIsNotEnabled()
        }
    }

    /**
     * Writes a PNG into the app's cache dir and returns its file URI.
     */
    private fun photo(name: String, rgb: Int): Uri =
        Uri.fromFile(File(app().cacheDir, name).apply { writeBytes(pngBytes(rgb)) })

    /** Taps the add tile and answers the system photo picker with [uris]. */
    private fun pickPhotos(activity: MainActivity, uris: List<Uri>) {
        compose.onNodeWithContentDescription("添加图片").performScrollTo().performClick()
        compose.waitForIdle()
        val shadow = shadowOf(activity)
        // This is the intent the add tile launched for a result. receiveResult answers it as the
        // picker would.
        val request = shadow.nextStartedActivityForResult
        // The ClipData starts with the first URI and gets one more item per further URI, so two
        // URIs give two items.
        val clip = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        compose.waitForIdle()
    }
}

/**
 * onActivity runs its block on the main thread and returns only afterwards, so a is set by the
 * time it is read.
 */
internal fun androidx.test.core.app.ActivityScenario<MainActivity>.activity(): MainActivity {
    var a: MainActivity? = null
    onActivity { a = it }
    return a!!
}
