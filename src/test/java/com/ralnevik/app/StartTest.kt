/*
 * Launches the app with and without a stored session and checks which first screen appears: the
 * sign-in screen or the main tabs.
 */
package com.ralnevik.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun withoutSessionTheSignInScreenShows() {
        signOut()
        launchApp().use {
            compose.waitForText("立即注册")
        }
    }

    @Test fun withStoredSessionTheMainTabsShow() {
        // Both texts must show: 开始记录 from the home tab's content and 动态 from the tab bar.
        signIn(newAccount("小星"))
        launchApp().use {
            compose.waitForText("开始记录")
            compose.waitForText("动态")
        }
    }
}
