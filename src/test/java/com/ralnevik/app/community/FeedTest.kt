/*
 * Checks the community feed against posts seeded by another account. It covers newest-first order,
 * category filters, loading the next page at the end of the list, likes that reach the server and
 * carry over between feed and detail, and scroll position kept across a tab switch. Post ids serve
 * as the lazy list keys, so performScrollToKey moves to a given seeded post. Server state is
 * polled while the UI idles, since replies arrive asynchronously.
 */
package com.ralnevik.app.community

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import com.ralnevik.app.app
import com.ralnevik.app.domain.event.PostEvent
import com.ralnevik.app.gone
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun newestFirstFilterByCategoryAndNextPageOnScroll() {
        val other = newAccount("老王")
        val u = uniq()
        // 25 posts: more than one page of 20; the newest is a beer post, the rest wine.
        val ids = (1..25).map { seedPost(other, "F$u 第${it}条", if (it == 25) "beer" else "wine") }
        signIn(newAccount("读者"))
        launchApp().use {
            compose.openTab("动态")
            compose.waitForText("F$u 第25条")
            compose.waitForText("F$u 第24条")
            val t25 = compose.topOf("F$u 第25条")
            val t24 = compose.topOf("F$u 第24条")
            // A smaller y is higher on screen, so the newest post must sit above the one seeded
            // before it.
            assertTrue("newest first: $t25 vs $t24", t25 < t24)

            // A category switch after scrolling down starts at the new category's newest post.
            compose.onNode(hasScrollToKeyAction()).performScrollToKey(ids[10])
            compose.onNodeWithText("葡萄酒", useUnmergedTree = true).performClick()
            // 第24条 is the newest wine post, so it shows after the switch.
            compose.waitForText("F$u 第24条")
            compose.onNodeWithText("啤酒", useUnmergedTree = true).performClick()
            // Only 第25条 is a beer post, so the wine posts must leave the list.
            compose.gone(hasText("F$u 第24条"))
            compose.waitForText("F$u 第25条")
            compose.onNodeWithText("全部", useUnmergedTree = true).performClick()
            compose.waitForText("F$u 第24条")

            // Scrolling to the end of the first page loads the next one (the oldest seeded post).
            val list = compose.onNode(hasScrollToKeyAction())
            // ids[5], 第6条, is the last item of the first page. Reaching it is what should start
            // loading the next page.
            list.performScrollToKey(ids[5])
            // Scrolling to ids[0] fails until that key is in the list, so retrying it waits for
            // the second page to arrive.
            compose.waitUntil(20_000) { runCatching { list.performScrollToKey(ids[0]) }.isSuccess }
            compose.waitForText("F$u 第1条")
        }
    }

    @Test fun likeAndUnlikeFollowOnServerAndOtherScreens() {
        val other = newAccount("老李")
        val me = newAccount("点赞者")
        val u = uniq()
        val id = seedPost(other, "L$u 喝了一杯")
        signIn(me)
        launchApp().use {
            compose.openTab("动态")
            compose.waitForText("L$u 喝了一杯")
            compose.onNodeWithTag("post_like_$id").performClick()
            // waitForIdle inside the loop lets the app send its request between polls of the
            // server's like count.
            compose.waitUntil(20_000) { compose.waitForIdle(); postOnServer(id, me)["like_count"]!!.jsonPrimitive.int == 1 }
            // Once liked, the card shows 1 and its description turns to 取消点赞.
            compose.onNode(hasTestTag("post_like_$id") and hasText("1") and hasContentDescription("取消点赞")).assertExists()

            // The detail screen sees the like; unliking there shows in the feed again.
            compose.onNodeWithText("L$u 喝了一杯", useUnmergedTree = true).performClick()
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasTestTag("post_detail_like") and hasText("1")).fetchSemanticsNodes().isNotEmpty()
            }
            // Leaving before the server answers would cancel the detail's request with its screen, so
            // the test goes back once the detail has told the other screens.
            val unlikeSent = CoroutineScope(Dispatchers.Default).async {
                // Completes on the first Engagement event for this post with liked == false, taken
                // from the app container's event stream.
                app().container.postEvents.events.first { it is PostEvent.Engagement && it.postId == id && it.liked == false }
            }
            compose.onNodeWithTag("post_detail_like").performClick()
            compose.waitUntil(20_000) { compose.waitForIdle(); unlikeSent.isCompleted }
            assertFalse(postOnServer(id, me)["liked"]!!.jsonPrimitive.boolean)
            compose.onNode(hasTestTag("post_detail_like") and hasText("0")).assertExists()
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForTag("post_like_$id")
            // The feed card goes back to 0 with the description 点赞.
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasTestTag("post_like_$id") and hasText("0") and hasContentDescription("点赞"))
                    .fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test fun scrollPositionSurvivesTabSwitch() {
        val other = newAccount("老张")
        val u = uniq()
        // Six posts are seeded oldest first, so ids[0] is 第1条, the last item in the list.
        val ids = (1..6).map { seedPost(other, "S$u 第${it}条") }
        signIn(newAccount("翻页的"))
        launchApp().use {
            compose.openTab("动态")
            compose.waitForText("S$u 第6条")
            compose.onNode(hasScrollToKeyAction()).performScrollToKey(ids[0])
            compose.waitForText("S$u 第1条")
            compose.openTab("首页")
            compose.waitForText("开始记录")
            compose.openTab("动态")
            // Back on 动态, the bottom post still shows and the top one, 第6条, is not composed, so
            // the list kept its position instead of returning to the top.
            compose.waitForText("S$u 第1条")
            compose.onNodeWithText("S$u 第6条", useUnmergedTree = true).assertDoesNotExist()
        }
    }
}
