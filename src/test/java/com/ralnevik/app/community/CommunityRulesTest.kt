/*
 * Checks two community rules against the test backend, with posts and comments seeded by a second
 * account. The first rule is that a like the server rejects is undone both on the detail screen
 * and in the feed. The second is that a comment sent before every page has loaded appears exactly
 * once after paging. The server's request log tells when a failing like request has been made.
 * Every check polls with waitUntil because replies arrive asynchronously.
 */
package com.ralnevik.app.community

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ralnevik.app.TestBackend
import com.ralnevik.app.api
import com.ralnevik.app.gone
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Optimistic likes and comment paging, the rules the community screens rest on. */
@RunWith(RobolectricTestRunner::class)
class CommunityRulesTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Counts the logged like requests for post [id] that the server answered with 404, which is
     * the answer these checks expect once the post is deleted.
     */
    private fun likeRequestsFailed(id: Long): Int = TestBackend.server.log.count { it == "POST /api/v1/posts/$id/likes -> 404" }

    @Test fun failedLikeIsRolledBackInDetailAndFeed() {
        val u = uniq()
        val other = newAccount("撤$u")
        val id = seedPost(other, "R$u 马上删")
        signIn(newAccount("手快的"))
        launchApp().use {
            compose.openTab("动态")
            compose.waitForText("R$u 马上删").performClick()
            compose.waitForTag("post_detail_like")
            // The post is deleted on the server behind the open detail screen, so the next like
            // has to fail.
            api("DELETE", "api/v1/posts/$id", null, other.token)

            compose.onNodeWithTag("post_detail_like").performClick()
            // waitForIdle inside the loop lets the app's work run between polls. A count of
            // exactly one means the detail's tap reached the server.
            compose.waitUntil(20_000) { compose.waitForIdle(); likeRequestsFailed(id) == 1 }
            compose.waitUntil(20_000) {
                // Rolled back means the button shows 0 again, with the not-liked description 点赞.
                compose.onAllNodes(hasTestTag("post_detail_like") and hasText("0") and hasContentDescription("点赞")).fetchSemanticsNodes().isNotEmpty()
            }

            compose.onNodeWithContentDescription("返回").performClick()
            // The feed card still holds the deleted post, so its like fails the same way and the
            // log count rises to 2.
            compose.waitForTag("post_like_$id").performClick()
            compose.waitUntil(20_000) { compose.waitForIdle(); likeRequestsFailed(id) == 2 }
            compose.waitUntil(20_000) {
                compose.onAllNodes(hasTestTag("post_like_$id") and hasText("0") and hasContentDescription("点赞")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test fun commentSentBeforeLastPageShowsOnceAfterPagingAndFeedCountFollows() {
        val u = uniq()
        val other = newAccount("楼$u")
        val post = seedPost(other, "P$u 盖楼")
        (1..21).forEach { seedComment(other, post, "P$u 楼$it") }
        signIn(newAccount("插楼的"))
        launchApp().use {
            compose.openTab("动态")
            compose.waitForText("P$u 盖楼").performClick()
            // Waiting for 楼1 makes sure the first page is in before the comment is sent.
            compose.waitForText("P$u 楼1")
            compose.onNodeWithTag("comment_input").performTextInput("P$u 我的插楼")
            compose.onNodeWithTag("comment_send").performClick()
            // Sent while a page is still unloaded: shown apart under 刚刚发表.
            compose.waitForText("刚刚发表")
            compose.waitForText("P$u 我的插楼")
            // The 21 seeded comments plus the new one give 评论 22.
            compose.waitForText("评论 22")

            compose.onNodeWithText("加载更多评论", useUnmergedTree = true).performScrollTo().performClick()
            compose.waitForText("P$u 楼21")
            // Once the last page has loaded, the separate section goes away. The comment must not
            // then show twice, once in the page and once in the section.
            compose.gone(hasText("刚刚发表"))
            assertEquals(1, compose.onAllNodesWithText("P$u 我的插楼", useUnmergedTree = true).fetchSemanticsNodes().size)
            assertEquals(22, commentsOnServer(post, other).size)

            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitUntil(20_000) {
                // A single feed node must carry both the post text and the count 22.
                compose.onAllNodes(hasText("P$u 盖楼") and hasText("22")).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }
}
