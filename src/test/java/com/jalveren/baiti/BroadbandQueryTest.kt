/*
 * Checks the broadband subscriber query from end to end. Each test opens the app through Phone and
 * taps from the balance screen to the broadband screen. It types a subscriber number, taps the
 * query button and reads broadbandResultText. The app downloads the workbook from an ExcelServer
 * serving stubs/bs.xlsx, and the router page comes from stubs/router-user.html, so the expected
 * text joins a workbook row with the router's figures. The last test calls parseXlsxFirstSheet by
 * reflection on a zip built in memory.
 */
package com.jalveren.baiti

import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BroadbandQueryTest {
    private val page = File("stubs/router-user.html").readText()
    /**
     * Each test instance starts its own server on a free port, and stop closes it after every
     * test.
     */
    private val excel = ExcelServer(File("stubs/bs.xlsx"))

    @After
    fun stop() = excel.close()

    /**
     * Going through step means the download, posted work and router callbacks have all finished
     * before the result text is read.
     */
    private fun Phone.query(number: String): String {
        listOf("subscriberIdEdit=$number", "doBroadbandQueryBtn").forEach(::step)
        return view<TextView>("broadbandResultText").text.toString()
    }

    /**
     * Another url lets a test point the app at a path the server answers with 404.
     */
    private fun phone(url: String = excel.url) = Phone(page, url).apply { step("balanceBtn"); step("broadbandBtn") }

    @Test
    fun subscriberResultFromTheWorkbookAndTheRouterPage() {
        assertEquals(
            """
            ✅ بيانات المشترك

            رقم المشترك: 1001
            اسم المشترك: علي حسن
            الباقة: Home 50GB
            رصيد الباقة: 50.00 GB
            الرصيد المستخدم: 14.00 GB
            الرصيد المتبقي: 36.00 GB
            تاريخ الانتهاء: 00:00 15/01/2027
            """.trimIndent(),
            phone().query("1001")
        )
    }

    @Test
    fun queryStopsWithTheMessageOfEachCheck() {
        // One phone serves all four checks because each query replaces the result text.
        val phone = phone()
        assertEquals("اكتب رقم المشترك", phone.query(""))
        assertEquals("المشترك غير موجود في ملف الإكسل", phone.query("9999"))
        assertEquals("اسم المستخدم فارغ في الإكسل.\n\nرقم المشترك: 1003\nاسم المشترك: كريم جاسم", phone.query("1003"))
        // The server answers only its file's exact path, so the added suffix yields HTTP 404.
        assertEquals("خطأ:\nفشل تحميل ملف Excel: HTTP 404", phone(excel.url + ".old").query("1001"))
    }

    /**
     * Builds an in-memory xlsx: a zip holding only the named XML parts that the reader opens.
     */
    private fun xlsx(vararg entries: Pair<String, String>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, text) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(text.toByteArray())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    @Test
    fun readerFollowsTheRelsAndPlacesCellsByReference() {
        // The sheet's r:id leads through the rels to worksheets/data.xml, so reading sheet1.xml
        // would give the wrong row. Only A1 and C1 are headers, so column B is dropped. The
        // preserved leading space is trimmed, 1005.0 becomes 1005 and &amp; decodes to &. Row 3
        // has no A cell, so its first value is empty.
        val bytes = xlsx(
            "xl/workbook.xml" to """<workbook><sheets><sheet name="s" sheetId="1" r:id="rId5"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships><Relationship Id="rId5" Type="ws" Target="worksheets/data.xml"/></Relationships>""",
            "xl/sharedStrings.xml" to """<sst><si><t>رقم المشترك</t></si><si><t xml:space="preserve"> اسم المشترك</t></si><si><t>A &amp; B</t></si></sst>""",
            "xl/worksheets/sheet1.xml" to """<worksheet><sheetData><row r="1"><c r="A1"><v>wrong sheet</v></c></row></sheetData></worksheet>""",
            "xl/worksheets/data.xml" to """<worksheet><sheetData>
                <row r="1"><c r="A1" t="s"><v>0</v></c><c r="C1" t="s"><v>1</v></c></row>
                <row r="2"><c r="A2" t="n"><v>1005.0</v></c><c r="B2" s="1"/><c r="C2" t="s"><v>2</v></c></row>
                <row r="3"><c r="C3" t="s"><v>2</v></c></row>
                </sheetData></worksheet>"""
        )
        assertEquals(
            listOf(mapOf("رقم المشترك" to "1005", "اسم المشترك" to "A & B"), mapOf("رقم المشترك" to "", "اسم المشترك" to "A & B")),
            Phone(page).call("parseXlsxFirstSheet", bytes)
        )
    }
}
