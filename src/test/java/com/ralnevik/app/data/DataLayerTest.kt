/*
 * Checks the data layer against the test backend without UI. It covers how server errors, foreign
 * HTTP errors and network failures become ApiException and user messages, and that the HTTP log
 * masks passwords. It also covers a rejected token clearing the session, the alcohol arithmetic,
 * and the CSV export of a date range. The @Before hook points the app at the test backend for
 * every test, and the offline case switches the base URL away and back itself.
 */
package com.ralnevik.app.data

import com.ralnevik.app.TestBackend
import com.ralnevik.app.api
import com.ralnevik.app.app
import com.ralnevik.app.data.remote.ApiException
import com.ralnevik.app.data.remote.NetworkModule
import com.ralnevik.app.data.remote.apiCall
import com.ralnevik.app.data.remote.toApiException
import com.ralnevik.app.domain.model.DrinkUnit
import com.ralnevik.app.domain.model.Session
import com.ralnevik.app.domain.usecase.CalculateAlcohol
import com.ralnevik.app.newAccount
import com.ralnevik.app.signIn
import com.ralnevik.app.ui.common.toUserMessage
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @Before fun backend() { TestBackend.use() }

    /**
     * Runs the suspend block and returns the ApiException it throws. If the block succeeds or
     * throws any other type, the as? cast yields null and an AssertionError is thrown instead.
     */
    private fun failure(block: suspend () -> Unit): ApiException = runBlocking {
        runCatching { block() }.exceptionOrNull() as? ApiException ?: throw AssertionError("expected ApiException")
    }

    @Test fun errorEnvelopeAndHttpErrorsBecomeApiExceptionsWithUserMessages() {
        signIn(newAccount())
        // The server's envelope on a 404: its code and message reach the user.
        val missing = failure { app().container.recordRepository.get(999_999) }
        // No record with this id was created here, so the server answers with its not-found
        // envelope, whose code is expected to be 40400.
        assertEquals(40400, missing.code)
        assertEquals("记录不存在或已删除", missing.toUserMessage())
        // An error body that is no envelope (a proxy page): the HTTP status and the generic text.
        val proxy = HttpException(Response.error<Any>(502, "<html>Bad Gateway</html>".toResponseBody())).toApiException()
        // The HTML body is no envelope, so toApiException falls back to the HTTP status 502 as the
        // code.
        assertEquals(502, proxy.code)
        assertEquals("请求失败，请稍后重试", proxy.toUserMessage())
        // No server at the address: the network failure passes through as such.
        System.setProperty("mojito.baseUrl", "http://127.0.0.1:1/")
        // Port 1 on the loopback address has nothing listening, so the call fails at connection
        // time. exceptionOrNull()!! also fails the test if the call succeeds. The finally block
        // runs TestBackend.use() again, as the @Before hook does, even when the call throws.
        val offline = try {
            runBlocking { runCatching { apiCall { NetworkModule.api(app().container.sessionStore).me() } }.exceptionOrNull()!! }
        } finally { TestBackend.use() }
        assertEquals("网络连接失败，请检查网络后重试", offline.toUserMessage())
    }

    @Test fun httpLogNeverHoldsThePassword() {
        val account = newAccount()
        // The wrong password must fail with ApiException, and its request is logged as well, so
        // both passwords are checked for below.
        failure { app().container.authRepository.login(account.email, "wrong-secret-1") }
        runBlocking { app().container.authRepository.login(account.email, account.password) }
        val logged = ShadowLog.getLogsForTag("MojitoHttp").joinToString("\n") { it.msg }
        // Finding the login path in the log proves the request was logged at all, so the absence
        // checks below cannot pass on an empty log.
        assertTrue(logged.contains("\"password\":\"***\"") && logged.contains("api/v1/auth/login"))
        assertFalse(logged.contains("wrong-secret-1") || logged.contains(account.password))
    }

    @Test fun unauthorizedClearsTheStoredSession() = runBlocking {
        val store = app().container.sessionStore
        // This token was never issued by the backend, so the next call is rejected as
        // unauthorized.
        store.save(Session("expired-token", 1L, "旧会话"))
        val error = failure { app().container.recordRepository.list() }
        assertEquals("登录已过期，请重新登录", error.toUserMessage())
        // The in-memory session is already cleared when the failure reaches the caller.
        assertNull(store.session.value)
        // The stored copy goes too, so the next start shows sign-in.
        var restored: Session? = Session("", 0, "")
        // restored starts non-null, so only a null read back from load can pass. The loop makes up
        // to 50 tries 100 ms apart, about five seconds, because the stored copy may be cleared
        // after the call returns. It stops at the first null.
        for (i in 0 until 50) { store.load(); restored = store.session.value; if (restored == null) break; Thread.sleep(100) }
        assertNull(restored)
    }

    @Test fun alcoholVolumeFollowsEachUnit() {
        // With ML the quantity is the volume itself, 150 stays 150.
        assertEquals(150, CalculateAlcohol.volumeMl(150.0, DrinkUnit.ML, 0.0, 0))
        // 2 liang give 100, so one liang counts as 50 ml.
        assertEquals(100, CalculateAlcohol.volumeMl(2.0, DrinkUnit.LIANG, 0.0, 0))
        // A cup takes its size from the third argument: 3 × 150 = 450, and the 500 is ignored.
        assertEquals(450, CalculateAlcohol.volumeMl(3.0, DrinkUnit.CUP, 150.0, 500))
        // A bottle takes its size from the fourth argument: 2 × 495 = 990.
        assertEquals(990, CalculateAlcohol.volumeMl(2.0, DrinkUnit.BOTTLE, 150.0, 495))
        // 100 ml at 52 percent holds 52 ml of pure alcohol, and 52 × 0.8 = 41.6 grams.
        assertEquals(41.6, CalculateAlcohol.grams(52.0, 100), 1e-9)
    }

    @Test fun csvHoldsEveryRecordOfARangeSpanningSeveralPages() {
        val account = newAccount()
        signIn(account)
        val from = LocalDate.of(2025, 3, 1)
        fun seed(day: LocalDate, hour: Int, items: Int) {
            // The hour is read in the system zone, so each record lands on the intended local day.
            val at = day.atTime(hour, 0).atZone(ZoneId.systemDefault()).toInstant()
            val list = (1..items).joinToString(",") { """{"name":"精酿$it","category":"beer","abv":5,"quantity":1,"unit":"bottle"}""" }
            api("POST", "api/v1/records", """{"drank_at":"$at","items":[$list]}""", account.token)
        }
        // For it from 0 to 53 the record goes on day it % 30 at hour 10 + it / 30. Days 1 to 24
        // therefore get records at 10 and 11 o'clock, and days 25 to 30 only at 10. That makes 54
        // records in range.
        repeat(54) { seed(from.plusDays(it % 30L), 10 + it / 30, 1) }
        seed(from.plusDays(5), 22, 2)             // one record with two drinks: two rows
        seed(from.minusDays(1), 12, 1)            // outside the range
        val file = runBlocking { app().container.recordCsvExporter.export("2025-03-01", "2025-03-30") }
        // Drops the leading byte order mark, splits on CRLF and removes the empty piece after the
        // last line break.
        val lines = file.readText(Charsets.UTF_8).removePrefix("\uFEFF").split("\r\n").filter { it.isNotEmpty() }
        assertTrue(lines[0].startsWith("记录ID,日期"))
        val rows = lines.drop(1)
        // 54 single-drink records plus one two-drink record give 56 rows. The record on the day
        // before the range adds none.
        assertEquals(56, rows.size)
        // The first column is the record ID. There are 55 distinct records, and the two-drink
        // record repeats its ID.
        assertEquals(55, rows.map { it.substringBefore(',') }.toSet().size)
        // Dates in fixed-width yyyy-MM-dd form compare as strings in calendar order, so this check
        // is a real range check.
        assertTrue(rows.all { it.split(',')[1] in "2025-03-01".."2025-03-30" })
    }
}
