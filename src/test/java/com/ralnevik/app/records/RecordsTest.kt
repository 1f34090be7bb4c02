/*
 * Drives the records screens end to end under Robolectric. Each test makes a fresh account and
 * seeds records through the HTTP API. It then signs in, launches the app and works the home,
 * record form, history and detail screens through Compose semantics. Every step waits on visible
 * text, tags or content descriptions, and several tests read the result back from the API or the
 * app container afterwards. Gram figures follow volume × ABV × 0.8. The form and home show them
 * with one decimal, and history and detail show them with two.
 */
package com.ralnevik.app.records

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.ralnevik.app.Account
import com.ralnevik.app.MainActivity
import com.ralnevik.app.api
import com.ralnevik.app.app
import com.ralnevik.app.dialogButton
import com.ralnevik.app.gone
import com.ralnevik.app.idleUntil
import com.ralnevik.app.launchApp
import com.ralnevik.app.newAccount
import com.ralnevik.app.nextSharedUri
import com.ralnevik.app.signIn
import com.ralnevik.app.waitForTag
import com.ralnevik.app.waitForText
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    /**
     * Empty rule: each test starts the activity itself through launchApp, so the rule only
     * supplies the finders and waits.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Any one of these strings appearing on home counts as the tip card having loaded, so the test
     * does not depend on which one is picked.
     */
    private val stubTips = listOf(
        "喝酒前先吃点东西", "每喝一杯酒，配一杯水", "一周至少留出两天不喝酒", "混着喝更容易醉",
        "饮酒后不开车", "慢慢喝，细细品", "睡前三小时内少喝酒", "成年男性每天酒精不宜超过",
    )

    /** Seeds one record of a single custom item for [account] through the replacement's API; returns its id. */
    private fun seed(account: Account, name: String, abv: Double, ml: Int, at: Instant = Instant.now(), note: String = "", unit: String = "ml"): Long =
        api("POST", "api/v1/records",
            """{"drank_at":"$at","note":"$note","items":[{"name":"$name","category":"wine","abv":$abv,"quantity":$ml,"unit":"$unit"}]}""",
            account.token)!!.jsonObject["id"]!!.jsonPrimitive.long

    /**
     * Waits up to 20 s for a node with this content description to exist, then clicks it. The
     * bottom tabs are found this way, and clicking at once would fail while the main screen is
     * still composing.
     */
    private fun tab(label: String) {
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(label).performClick()
    }
    /**
     * Scrolls the tagged node into view when it can. runCatching drops the failure for a node
     * outside a scrolling container, so the click still runs.
     */
    private fun tag(t: String) = compose.waitForTag(t).also { runCatching { it.performScrollTo() } }.performClick()

    /**
     * Precondition: the main tabs are showing. Taps the first history row containing the text and
     * returns only once the detail title and its share action are both present, so callers can use
     * the detail's buttons at once.
     */
    private fun openDetailFromHistory(text: String) {
        tab("历史")
        compose.waitForText(text, substring = true).performClick()
        compose.waitForText("记录详情")
        compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription("分享这张记录").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Nothing is typed in the app, so the home total of 20.0 + 8.0 = 28.0 g and the count of 2
     * must come from the server. The test then opens and leaves the form and opens the calendar.
     */
    @Test fun homeShowsTodayFromServerAndOpensFormAndCalendar() {
        val me = newAccount("首页")
        seed(me, "红酒", 12.5, 200) // 200 × 12.5% × 0.8 = 20.0 g
        seed(me, "白葡萄", 10.0, 100) // 8.0 g
        signIn(me)
        launchApp().use {
            compose.waitForText("28.0")
            compose.waitForText("今日 2 条记录")
            compose.waitUntil(20_000) {
                stubTips.any { t -> compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
            }
            compose.onNodeWithText("开始记录").performScrollTo().performClick()
            compose.waitForText("记一杯")
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("开始记录")
            compose.onNodeWithContentDescription("饮酒日历").performClick()
            val now = java.time.LocalDate.now()
            // The calendar opens on the month of the device's current date, written as year and
            // month.
            compose.waitForText("${now.year} 年 ${now.monthValue} 月")
        }
    }

    /**
     * The two items sum to 8.64 + 9.6 = 18.24 g. The form, home and stats round this to 18.2,
     * while history shows 18.24.
     */
    @Test fun addRecordWithCatalogAndCustomDrinkAndPhoto() {
        val me = newAccount("记录")
        signIn(me)
        launchApp().use { scenario ->
            compose.waitForText("开始记录").performScrollTo().performClick()
            // item 1 from the catalog search: 1 cup of 300 ml at 3.6% = 8.64 g
            tag("record_item_pick_0")
            compose.waitForTag("record_search").performTextInput("燕京")
            // Search results are grouped by drink name. Tapping a group fills item 0 from the
            // catalog, which the next wait confirms through its catalog tag.
            compose.waitForTag("drink_group_燕京啤酒 鲜啤").performClick()
            compose.waitForTag("record_item_catalog_0")
            // a second, still empty item: saving shows the form's own hint
            tag("record_add_item")
            tag("record_save")
            // Saving with an empty second item must stop on the form with an error instead of
            // posting the record.
            compose.waitForTag("record_error")
            compose.onNodeWithText("还有一杯没写酒名").assertExists()
            // item 2: a custom drink made in the picker, 100 ml default cup at 12% = 9.6 g
            tag("record_item_pick_1")
            tag("record_create_drink")
            compose.waitForTag("custom_drink_name").performTextInput("家酿梅酒")
            // The tag sits on a node merged into its parent, so it is found only in the unmerged
            // tree.
            compose.onNodeWithTag("custom_drink_abv", useUnmergedTree = true).performTextInput("12")
            compose.onNodeWithTag("custom_drink_volume", useUnmergedTree = true).performTextInput("100")
            compose.dialogButton("保存").performClick()
            compose.waitForTag("record_item_catalog_1")
            // photo through the system photo picker
            tag("record_add_photo")
            // A 40 × 30 red PNG written to the app cache gives the picker result a real file to
            // read and upload.
            val image = File(app().cacheDir, "pick.png").apply {
                outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            scenario.onActivity { activity ->
                val request = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            }
            compose.waitForText("移除照片")
            // Waits for the upload text to disappear before checking the total and saving, so the
            // saved record carries the photo that is checked at the end.
            compose.gone(hasText("上传中", substring = true))
            compose.onNodeWithTag("record_total_grams", useUnmergedTree = true).assertTextEquals("18.2")
            tag("record_save")
            // home, history and stats show the saved record
            compose.waitForText("今日 1 条记录")
            compose.waitForText("18.2")
            tab("历史")
            compose.waitForText("燕京啤酒 鲜啤 1杯、家酿梅酒 1杯")
            compose.waitForText("18.24")
            tab("统计")
            compose.waitForText("18.2")
        }
        // Once the activity is closed, the server holds exactly one record, and that record's
        // first item has a photo path under /media/.
        val items = api("GET", "api/v1/records", token = me.token)!!.jsonObject["items"]!!.jsonArray
        assertEquals(1, items.size)
        val first = items[0].jsonObject["items"]!!.jsonArray[0].jsonObject
        assertTrue(first["photo_url"]!!.jsonPrimitive.content.startsWith("/media/"))
    }

    /**
     * Saving resets the form: a second add starts with an empty name and a 0.0 total, not the
     * values just saved.
     */
    @Test fun savedFormIsNotReusedByTheNextAdd() {
        signIn(newAccount("再记"))
        launchApp().use {
            compose.waitForText("开始记录").performScrollTo().performClick()
            compose.waitForTag("record_item_name_0").performTextInput("桂花酒")
            compose.onNodeWithTag("record_item_abv_0", useUnmergedTree = true).performTextInput("10")
            tag("record_save")
            compose.waitForText("今日 1 条记录")
            compose.onNodeWithText("开始记录").performScrollTo().performClick()
            compose.waitForText("记一杯")
            compose.waitForTag("record_item_name_0").assertTextEquals("")
            compose.onNodeWithTag("record_total_grams", useUnmergedTree = true).assertTextEquals("0.0")
        }
    }

    /**
     * Each save names the next missing field in turn. First comes the ABV, then the bottle size
     * once the unit is 瓶, and then a quantity of 0 makes the volume invalid. The form title still
     * showing at the end proves nothing was saved.
     */
    @Test fun saveNamesTheFirstMissingFieldOfAManualItem() {
        signIn(newAccount("校验"))
        launchApp().use {
            compose.waitForText("开始记录").performScrollTo().performClick()
            compose.waitForTag("record_item_name_0").performTextInput("自酿米酒")
            tag("record_save")
            compose.waitForText("还有一杯没填酒精度，用来换算酒精克数")
            compose.onNodeWithTag("record_item_abv_0", useUnmergedTree = true).performTextInput("15")
            compose.onNodeWithText("瓶").performClick()
            tag("record_save")
            compose.waitForText("按「瓶」记的话，需要填每瓶多少 ml")
            compose.waitForTag("record_item_bottle_ml_0").performTextInput("500")
            compose.onNodeWithTag("record_item_quantity_0", useUnmergedTree = true).performTextReplacement("0")
            tag("record_save")
            compose.waitForText("还有一杯的容量不对，检查一下数量与单位")
            compose.onNodeWithText("记一杯").assertExists()
        }
    }

    @Test fun typedBottleSizeIsKeptByTheDraftAndSaved() {
        val me = newAccount("药酒")
        signIn(me)
        launchApp().use {
            compose.waitForText("开始记录").performScrollTo().performClick()
            compose.waitForTag("record_item_name_0").performTextInput("自家泡的药酒")
            compose.onNodeWithTag("record_item_abv_0", useUnmergedTree = true).performTextInput("35")
            compose.onNodeWithText("瓶").performClick()
            compose.waitForTag("record_item_bottle_ml_0").performTextInput("250")
            compose.onNodeWithTag("record_item_quantity_0", useUnmergedTree = true).performTextReplacement("0.5")
            compose.onNodeWithTag("record_total_grams", useUnmergedTree = true).assertTextEquals("35.0")
            // 250 ml × 0.5 at 35% = 35.0 g; the server's default spirit bottle would give 70.0 g.
            // The form writes its draft 400 ms after the last edit; leave once it has.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The draft keeps the bottle size as the typed string, so it is compared with "250".
            idleUntil("the draft") { runBlocking { app().container.recordDraftStore.load(me.userId) }?.items?.single()?.unitVolumeMl == "250" }
            compose.onNodeWithContentDescription("返回").performClick()
            compose.waitForText("开始记录").performScrollTo().performClick()
            // Reopening the form shows the draft notice and restores the typed bottle size, so the
            // total is again 35.0.
            compose.waitForTag("record_draft_notice")
            compose.waitForTag("record_item_bottle_ml_0").assertTextEquals("250")
            compose.onNodeWithTag("record_total_grams", useUnmergedTree = true).assertTextEquals("35.0")
            tag("record_save")
            tab("历史")
            // History shows the saved 35 g with two decimals.
            compose.waitForText("35.00")
        }
    }

    /**
     * Doubling the cup count doubles the seeded 14.40 g to 28.8 on the form and 28.80 on the
     * detail the save returns to.
     */
    @Test fun editRecordQuantityShowsNewGrams() {
        val me = newAccount("编辑")
        seed(me, "干红", 12.0, 1, unit = "cup") // 1 cup of wine = 150 ml → 14.40 g
        signIn(me)
        launchApp().use {
            openDetailFromHistory("14.40")
            compose.onNodeWithText("编辑").performClick()
            compose.waitForText("编辑记录")
            compose.waitForTag("record_item_quantity_0").performTextReplacement("2")
            compose.onNodeWithTag("record_total_grams", useUnmergedTree = true).assertTextEquals("28.8")
            tag("record_save")
            compose.waitForText("记录详情")
            compose.waitForText("28.80")
        }
    }

    @Test fun detailSharesCardThenDeletesAfterConfirming() {
        val me = newAccount("详情")
        val id = seed(me, "莫吉托", 10.0, 250) // 20.00 g
        signIn(me)
        launchApp().use {
            openDetailFromHistory("20.00")
            compose.onNodeWithContentDescription("分享这张记录").performClick()
            val stream = compose.nextSharedUri("image/png")
            // The shared image is named after the record id. The file behind it has been written
            // under the cache's share directory by the time the share intent is caught.
            assertEquals("mojito-record-$id.png", stream.lastPathSegment)
            assertTrue(File(app().cacheDir, "share/mojito-record-$id.png").length() > 0)

            compose.onNodeWithText("删除").performClick()
            compose.waitForText("删除这条记录？")
            // The first 删除 only opens the confirmation, and the dialog's own button deletes.
            // History then shows its empty text because the account had a single record.
            compose.dialogButton("删除").performClick()
            compose.waitForText("还没有任何记录")
        }
        assertEquals(0, api("GET", "api/v1/records", token = me.token)!!.jsonObject["items"]!!.jsonArray.size)
    }

    /**
     * Seeds 25 records spread over 40 days, so the oldest lies past the first page of history.
     * Another is added after launch to test refresh.
     */
    @Test fun historyRefreshPagingSearchDateFilterAndDetail() {
        val me = newAccount("历史")
        val now = Instant.now()
        seed(me, "今晚的酒", 10.0, 100, now)
        seed(me, "山崎威士忌", 43.0, 30, now.minus(3, ChronoUnit.DAYS))
        // Beers 1 to 22 land 4 to 25 days back. They are all older than the whisky at 3 days and
        // newer than the 40-day record.
        for (i in 1..22) seed(me, "日常啤酒$i", 4.0, 330, now.minus(3L + i, ChronoUnit.DAYS))
        seed(me, "最早的一杯", 5.0, 100, now.minus(40, ChronoUnit.DAYS), note = "翻到底了")
        signIn(me)
        launchApp().use {
            tab("历史")
            compose.waitForText("今晚的酒", substring = true)
            // refresh: a record saved elsewhere shows after pulling down
            seed(me, "刚补记的一杯", 5.0, 100, now.plusSeconds(1))
            // the list is short on the default test screen: the pull runs past its bottom to cover the 80 dp threshold at half rate
            compose.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown(startY = top + 10f, endY = bottom + 80f) }
            compose.waitForText("刚补记的一杯", substring = true)
            // paging: the 25th record comes with the second page
            val list = compose.onNode(hasScrollToNodeAction())
            // Scrolling to the oldest note fails until a later page has loaded, so it is retried
            // for up to 20 s. History shows notes inside 「」.
            compose.waitUntil(20_000) { runCatching { list.performScrollToNode(hasText("「翻到底了」")) }.isSuccess }
            // search
            compose.onNodeWithTag("history_search", useUnmergedTree = true).performTextInput("山崎")
            compose.waitForText("山崎威士忌", substring = true)
            // The search narrows the list: the whisky stays and tonight's record leaves it.
            compose.gone(hasText("今晚的酒", substring = true))
            // clear filters
            compose.onNodeWithText("清除筛选").performClick()
            compose.waitForText("今晚的酒", substring = true)
            // after a filter change, a detail opened further down returns to the same place
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("日常啤酒15", substring = true))
            openDetailFromHistory("日常啤酒15")
            compose.onNodeWithContentDescription("返回").performClick()
            // assertIsDisplayed requires the row to be on screen, not just in the tree, so it
            // proves the list kept its scroll position across the detail visit.
            compose.waitForText("日常啤酒15", substring = true).assertIsDisplayed()
            // date filter: from today
            compose.onNodeWithText("开始日期").performClick()
            // In the date picker, the button whose text contains Today selects the current date.
            // Confirming makes it the start date.
            compose.onNode(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.Role, androidx.compose.ui.semantics.Role.Button)
                and hasText("Today", substring = true)).performClick()
            compose.dialogButton("确定").performClick()
            // Starting from today, the 3-day-old whisky drops out. Tonight's 100 ml at 10% is 100
            // × 0.10 × 0.8 = 8.00 g in its detail.
            compose.gone(hasText("山崎威士忌", substring = true))
            compose.waitForText("今晚的酒", substring = true).performScrollTo().performClick()
            compose.waitForText("记录详情")
            compose.waitForText("8.00")
        }
    }
}
