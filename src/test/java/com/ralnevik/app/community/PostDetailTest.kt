/*
 * Exercises the post detail screen: comment paging, replying to a comment, deleting one's own
 * reply and post, and opening an author's profile. Comments are seeded by another account and read
 * back from the server to check parent links and counts. The on-screen total after 评论 must move
 * with each change.
 */
package com.ralnevik.app.community

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ralnevik.app.dialogButton
import com.ralnevik.app.gone
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PostDetailTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun commentsPageReplyAndDeleteOwnComment() {
        val u = uniq()
        val other = newAccount("评$u")
        val me = newAccount("回$u")
        val post = seedPost(other, "D$u 今晚的酒")
        // The first comment's id is kept for the reply and its tag.
        val first = seedComment(other, post, "D$u 评论1")
        (2..22).forEach { seedComment(other, post, "D$u 评论$it") }
        signIn(me)
        launchApp().use {
            compose.openTab("动态")
            compose.waitForText("D$u 今晚的酒").performClick()
            compose.waitForText("D$u 评论1")
            compose.waitForText("评论 22")
            // With 22 comments, the first page shows 评论1 but not 评论21, so comments load oldest
            // first in pages of fewer than 21.
            compose.onNodeWithText("D$u 评论21", useUnmergedTree = true).assertDoesNotExist()
            compose.onNodeWithText("加载更多评论", useUnmergedTree = true).performScrollTo().performClick()
            compose.waitForText("D$u 评论22")

            // Reply to the first comment.
            compose.onNodeWithTag("comment_reply_$first", useUnmergedTree = true).performScrollTo().performClick()
            // The reply hint names the parent comment's author.
            compose.waitForText("回复 @评$u")
            compose.onNodeWithTag("comment_input").performTextInput("D$u 我的回复")
            compose.onNodeWithTag("comment_send").performClick()
            compose.waitForText("D$u 我的回复")
            compose.waitForText("评论 23")
            val reply = commentsOnServer(post, me).single { it["content"]!!.jsonPrimitive.content == "D$u 我的回复" }
            // The server stored the reply with the first comment as its parent.
            assertEquals(first, reply["parent_id"]!!.jsonPrimitive.long)

            // Delete it again: the count drops by one.
            val replyId = reply["id"]!!.jsonPrimitive.long
            // The delete tag is keyed by the reply's server id read above.
            compose.onNodeWithTag("comment_delete_$replyId", useUnmergedTree = true).performScrollTo().performClick()
            compose.dialogButton("删除").performClick()
            compose.gone(hasText("D$u 我的回复"))
            compose.waitForText("评论 22")
            // The server is back to the 22 seeded comments.
            assertEquals(22, commentsOnServer(post, me).size)
        }
    }

    @Test fun deleteOwnPostBackToFeedAndOpenAuthor() {
        val u = uniq()
        val other = newAccount("作$u")
        val me = newAccount("删$u")
        seedPost(other, "E$u 别人的帖")
        seedPost(me, "E$u 我的帖")
        signIn(me)
        launchApp().use {
            compose.openTab("动态")
            compose.waitForText("E$u 我的帖").performClick()
            compose.waitForText("删除").performClick()
            compose.dialogButton("删除").performClick()
            // 发帖 showing means the screen is back on the feed.
            compose.waitForText("发帖")
            compose.gone(hasText("E$u 我的帖"))
            // The server holds no posts of this account after the delete.
            assertEquals(0, postsOf(me).size)

            // Open the other post's author from the detail screen.
            compose.waitForText("E$u 别人的帖").performClick()
            compose.waitForTag("post_detail_like")
            // Tapping the author's name on the detail screen opens that author's profile.
            compose.onNodeWithText("作$u", useUnmergedTree = true).performClick()
            // A newly created account shows 加入 1 天.
            compose.waitForText("加入 1 天")
            compose.waitForText("E$u 别人的帖")
            // The profile counts the author's single post as 动态 1.
            compose.onNodeWithText("动态 1", useUnmergedTree = true).assertExists()
        }
    }
}
