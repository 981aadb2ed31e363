/*
 * Tests the card query and the private helpers behind it. Query tests tap balance and cards, type
 * a username, tap the query button and read cardResultText. Phone answers the app's WebView
 * scripts with the router page from stubs/router-user.html. Other tests call helpers by
 * reflection: size arithmetic, date formats and the filtering of sessions and payments.
 */
package com.jalveren.baiti

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CardQueryTest {
    private val page = File("stubs/router-user.html").readText()

    private fun query(page: String, user: String): String {
        val phone = Phone(page)
        // step also lets the router answer each script the query leaves on the WebView.
        listOf("balanceBtn", "cardsBtn", "cardUserEdit=$user", "doCardQueryBtn").forEach(phone::step)
        return phone.view<TextView>("cardResultText").text.toString()
    }

    @Test
    fun cardResultFromTheRouterPage() {
        assertEquals(
            """
            ✅ بيانات الكرت

            اسم المستخدم: ali77
            الباقة: Home 50GB
            رصيد الباقة: 50.00 GB
            الرصيد المستخدم: 14.00 GB
            الرصيد المتبقي: 36.00 GB
            الوقت المستخدم: 3d 04:12:09
            تاريخ الانتهاء: 00:00 15/01/2027
            الحالة: مستخدم
            """.trimIndent(),
            query(page, "ali77")
        )
        // Zeroing both usage figures leaves card5501 with its whole package remaining and a new
        // status.
        val unused = query(page.replace("12.5 GiB", "0 B").replace("1536 MiB", "0 B"), "card5501")
        assertTrue(unused, unused.contains("الرصيد المتبقي: 50.00 GB") && unused.endsWith("الحالة: جديد"))
    }

    @Test
    fun emptyUsernameIsAskedFor() {
        // A username of only spaces counts as empty.
        assertEquals("اكتب اسم المستخدم", query(page, " "))
    }

    @Test
    fun emptyPasswordLogsInWithTheUsername() {
        val phone = Phone(page)
        // The click comes outside step, so no script is answered. Idling four seconds runs the
        // posted delays, which shows the login script filling the password box with the username.
        listOf("balanceBtn", "cardsBtn", "cardUserEdit=ali77").forEach(phone::step)
        phone.view<View>("doCardQueryBtn").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        val web = shadowOf(phone.view<WebView>("webView"))
        assertEquals("http://192.168.3.2/user", web.lastLoadedUrl)
        assertTrue(web.lastEvaluatedJavascript.contains("userBox.value = 'ali77'"))
        assertTrue(web.lastEvaluatedJavascript.contains("passBox.value = 'ali77'"))
    }

    @Test
    fun pageWithoutDataGivesTheFailureAndItsPreview() {
        // A page with no card data yields the failure text, followed by a preview of the page text
        // with entities decoded.
        val result = query("<html><body><p>Welcome &amp; hello</p></body></html>", "ali77")
        assertTrue(result, result.startsWith("❌ فشل جلب بيانات الكرت\n\nتم الدخول لكن لم أجد البيانات"))
        assertTrue(result, result.endsWith("--- معاينة الرد ---\nWelcome & hello"))
    }

    @Test
    fun sizesAndRemainingCredit() {
        val phone = Phone(page)
        // Builds ParsedData with only the three size fields and runs the package, used and
        // remaining getters on it.
        fun credits(traffic: String, down: String, up: String): List<Any?> {
            val d = MainActivity.ParsedData(traffic = traffic, totalDownloadUsed = down, totalUploadUsed = up)
            return listOf("getPackageCredit", "getUsedCredit", "getRemainingCredit").map { phone.call(it, d) }
        }
        // Units scale by 1024: used is 512 KB + 1.5 MB = 2 MB, and remaining is 1024 − 2 = 1022
        // MB.
        assertEquals(listOf("1.00 GB", "2.00 MB", "1022.00 MB"), credits("1 GB / 30 days", "512 KB", "1.5 MB"))
        // Used is 512 KB + 100 B ≈ 512.098 KB, shown as 512.10 KB; remaining is 1024 − 512.098 ≈
        // 511.90 KB.
        assertEquals(listOf("1.00 MB", "512.10 KB", "511.90 KB"), credits("1 MB", "512 KB", "100 B"))
        // Used exceeds the package, so remaining shows 0 B; the blank upload counts as zero.
        assertEquals(listOf("1.00 MB", "2.00 MB", "0 B"), credits("1MB", "2 MB", ""))
        // No traffic text leaves package and remaining unspecified, and a byte count is shown
        // without decimals.
        assertEquals(listOf("غير محدد", "900 B", "غير محدد"), credits("", "900 bytes", ""))
    }

    @Test
    fun datesInTheRoutersFormats() {
        val phone = Phone(page)
        // Each router format becomes HH:mm dd/MM/yyyy, and a date-only value gets 00:00. Unknown
        // and empty give the placeholder; an unrecognized value is returned unchanged.
        mapOf(
            "2027-01-15 00:00:00" to "00:00 15/01/2027",
            "15/01/2027" to "00:00 15/01/2027",
            "12/31/2026 08:30" to "08:30 31/12/2026",
            "Jan/15/2027 10:20:30" to "10:20 15/01/2027",
            "Unknown" to "غير محدد",
            "" to "غير محدد",
            "never" to "never"
        ).forEach { (value, shown) -> assertEquals(value, shown, phone.call("formatDateJalveren", value)) }
    }

    @Test
    fun onlyTheUsersSessionsAndPaymentsAreKept() {
        // The page holds other users' rows too, and parseResult keeps only the rows of the user it
        // is given.
        val data = Phone(page).call("parseResult", page, "ali77") as MainActivity.ParsedData
        assertEquals(listOf("10.5.50.21", "10.5.50.21"), data.sessions.map { it.userIp })
        assertEquals(listOf("ali77", "ali77"), data.sessions.map { it.username })
        assertEquals(listOf("Dec/16/2026 10:00:00"), data.payments.map { it.endTime })
    }
}
