/*
 * Compose UI tests on Robolectric for the feedback form, reached from the profile tab. send fills
 * the form's two text fields, submits and waits for the confirmation text. The first test submits
 * twice in a row, then reads what the test backend stored through reflection. The second test
 * checks that whitespace-only content leaves submit disabled.
 */
package com.ralnevik.app.me

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ralnevik.app.TestBackend
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 意见反馈：提交内容与联系方式、空内容不可提交、提交后再来一条。 */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** What the replacement stored for [userId] (its feedback list has no public reader). */
    @Suppress("UNCHECKED_CAST")
    private fun storedFeedback(userId: Long): List<Map<String, Any?>> {
        // Reads the server's private feedback list by reflection while holding the server's
        // monitor. It copies the list so that the filtering below works on a snapshot.
        val field = TestBackend.server.javaClass.getDeclaredField("feedback").apply { isAccessible = true }
        val all = synchronized(TestBackend.server) { (field.get(TestBackend.server) as List<Map<String, Any?>>).toList() }
        // Map values compare with equals, so a user_id stored as any type other than Long would
        // not match userId.
        return all.filter { it["user_id"] == userId }
    }

    private fun openFeedback() {
        compose.waitForText("意见反馈").performScrollTo().performClick()
        compose.waitForText("提交")
    }

    private fun send(content: String, contact: String) {
        // Text fields are taken in tree order: the first is the content and the second is the
        // contact.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(content)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(contact)
        compose.onNodeWithText("提交").performClick()
        compose.waitForText("收到了")
    }

    @Test fun feedbackIsSentAndAnotherCanFollow() {
        val me = newAccount("反馈人")
        signIn(me)
        launchApp().use {
            compose.waitForText("开始记录")
            compose.onNodeWithText("我的").performClick()
            openFeedback()
            send("记录页按瓶算不出容量", "me@test.example")
            // Takes the first of possibly several nodes with this text to leave the confirmation.
            compose.onAllNodesWithText("返回")[0].performClick()
            openFeedback()
            // The second entry has an empty contact, and only the first entry's contact is checked
            // below.
            send("再补充一条", "")
        }
        val stored = storedFeedback(me.userId)
        // Order matters here, because the stored entries must follow submission order.
        assertEquals(listOf("记录页按瓶算不出容量", "再补充一条"), stored.map { it["content"] })
        assertEquals("me@test.example", stored[0]["contact"])
    }

    @Test fun blankContentCannotBeSent() {
        signIn(newAccount("空白"))
        launchApp().use {
            compose.waitForText("开始记录")
            compose.onNodeWithText("我的").performClick()
            openFeedback()
            // Types only spaces, which submit is expected to treat as blank.
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("   ")
            compose.onNodeWithText("提交").assertIsNotEnabled()
        }
    }
}
