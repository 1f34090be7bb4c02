/*
 * Visits each bottom tab in turn, ending back on home, and waits for text that the tab's content
 * shows. Tabs are matched by label together with a click action, so only a clickable node carrying
 * the label is tapped.
 */
package com.ralnevik.app.shell

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun eachOfTheFiveTabsShowsItsOwnContent() {
        signIn(newAccount("换台"))
        launchApp().use {
            compose.waitForText("开始记录")
            listOf("历史" to "还没有任何记录", "动态" to "发帖", "统计" to "合计摄入", "我的" to "编辑资料", "首页" to "开始记录")
                .forEach { (tab, content) ->
                    compose.onNode(hasText(tab) and hasClickAction()).performClick()
                    compose.waitForText(content)
                }
        }
    }
}
