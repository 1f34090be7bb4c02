/*
 * Drives the app through Compose UI tests on Robolectric to check another user's profile as a
 * visitor sees it. Each test seeds a second account through the HTTP api helper, then signs in a
 * fresh visitor and launches the app. It reaches the profile by tapping the author's name on a
 * feed card through openAuthorFromFeed. The tests cover the header with bio and counts, paging of
 * the posts tab, and the records tab once the owner has turned record sharing off.
 */
package com.ralnevik.app.community

import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.ralnevik.app.Account
import com.ralnevik.app.api
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForText
import java.time.Instant
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserProfileTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Posts one record with a single beer item at the given location name, timed one hour before
     * now so that drank_at lies in the past.
     */
    private fun seedRecord(acc: Account, location: String) = api("POST", "api/v1/records",
        """{"drank_at":"${Instant.now().minusSeconds(3600)}","location_name":"$location",
           "items":[{"name":"精酿","category":"beer","abv":5.0,"quantity":1,"unit":"bottle"}]}""", acc.token)

    /** Opens [nickname]'s profile from their post card in the feed. */
    private fun openAuthorFromFeed(nickname: String, postText: String) {
        compose.openTab("动态")
        // Waiting for the post text first puts the card on screen before its author name is
        // tapped.
        compose.waitForText(postText)
        // The unmerged tree exposes the name as its own node inside the card. onFirst takes the
        // first match because the name can appear more than once.
        compose.onAllNodesWithText(nickname, useUnmergedTree = true).onFirst().performClick()
    }

    @Test fun headerPostsAndSharedRecords() {
        // Every seeded string carries u, so the waits below look for text this test created.
        val u = uniq()
        val other = newAccount("享$u")
        api("PATCH", "api/v1/users/me", """{"bio":"B$u 爱喝精酿"}""", other.token)
        seedPost(other, "U$u 第一条")
        seedPost(other, "U$u 第二条")
        seedRecord(other, "U$u 小酒馆")
        signIn(newAccount("访客"))
        launchApp().use {
            openAuthorFromFeed("享$u", "U$u 第二条")
            compose.waitForText("B$u 爱喝精酿")
            compose.waitForText("加入 1 天")
            compose.waitForText("U$u 第一条")
            compose.waitForText("U$u 第二条")
            // This is an exact-text match, so the posts tab label must carry the count of the two
            // seeded posts.
            compose.onNodeWithText("动态 2", useUnmergedTree = true).assertExists()
            // The records label counts the one seeded record, and opening that tab must show the
            // record's location.
            compose.waitForText("饮酒记录 1").performClick()
            compose.waitForText("U$u 小酒馆")
        }
    }

    @Test fun postsTabLoadsOlderPagesOnScroll() {
        val u = uniq()
        val other = newAccount("多$u")
        (1..25).forEach { seedPost(other, "P$u 第${it}条") }
        signIn(newAccount("访客"))
        launchApp().use {
            openAuthorFromFeed("多$u", "P$u 第25条")
            compose.waitForText("动态 25")
            // onNode needs exactly one scrollable node on screen and fails if there is none or
            // there are several.
            val column = compose.onNode(hasScrollAction())
            column.performScrollToNode(hasText("P$u 第6条"))
            // Reaching the first post after scrolling to the sixth depends on older posts being
            // loaded as the list scrolls. The next scroll proves that the first post sits in the
            // same column.
            compose.waitForText("P$u 第1条")
            column.performScrollToNode(hasText("P$u 第1条"))
        }
    }

    @Test fun recordsOfUserWhoDoesNotShareStayHidden() {
        val u = uniq()
        val other = newAccount("藏$u")
        seedPost(other, "V$u 只发帖")
        seedRecord(other, "V$u 秘密酒馆")
        // Sharing is switched off after the record exists, so the record is on the server but must
        // stay out of the visitor's view.
        api("PATCH", "api/v1/users/me/share-records", """{"enabled":false}""", other.token)
        signIn(newAccount("访客"))
        launchApp().use {
            openAuthorFromFeed("藏$u", "V$u 只发帖")
            compose.waitForText("加入 1 天")
            // This is an exact match, so the label here must show no count, unlike the shared case
            // above.
            compose.onNodeWithText("饮酒记录", useUnmergedTree = true).performClick()
            compose.waitForText("TA 没有公开饮酒记录")
            compose.onNodeWithText("V$u 秘密酒馆", useUnmergedTree = true).assertDoesNotExist()
        }
    }
}
