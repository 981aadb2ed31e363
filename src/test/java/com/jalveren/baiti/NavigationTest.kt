/*
 * Checks MainActivity's screen switching through Phone. After each step it compares the visible
 * subset of five containers (home, query menu, broadband, cards and the WebView) with the expected
 * list. Login and services open their addresses in the WebView. Every back path leads up to the
 * query menu and then home, and back on home finishes the activity.
 */
package com.jalveren.baiti

import android.view.View
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    private val phone = Phone(File("stubs/router-user.html").readText())

    /**
     * Keeps the fixed order of the name list, so expected lists must follow that order.
     */
    private fun shown(): List<String> =
        listOf("homeBox", "queryMenuBox", "broadbandBox", "cardsBox", "webView")
            .filter { phone.view<View>(it).visibility == View.VISIBLE }

    /**
     * The step name is the assertion message, so a failure shows which step broke.
     */
    private fun go(step: String, vararg expected: String) {
        phone.step(step)
        assertEquals(step, expected.toList(), shown())
    }

    @Test
    fun homeShowsAtStart() {
        assertEquals(listOf("homeBox"), shown())
        assertTrue(phone.screen().contains("loginBtn: تسجيل الدخول"))
    }

    @Test
    fun loginOpensItsPageAndBackReturnsHome() {
        go("loginBtn", "webView")
        assertEquals("http://a.com", shadowOf(phone.view<WebView>("webView")).lastLoadedUrl)
        go("back", "homeBox")
    }

    @Test
    fun servicesOpensItsPage() {
        go("servicesBtn", "webView")
        assertEquals("http://a.com/serv.html", shadowOf(phone.view<WebView>("webView")).lastLoadedUrl)
    }

    @Test
    fun queryMenuScreensAndTheirBackPaths() {
        // Each sub-screen returns to the query menu both through its own button and through system
        // back.
        go("balanceBtn", "queryMenuBox")
        go("broadbandBtn", "broadbandBox")
        go("backFromBroadbandBtn", "queryMenuBox")
        go("cardsBtn", "cardsBox")
        go("backFromCardsBtn", "queryMenuBox")
        go("broadbandBtn", "broadbandBox")
        go("back", "queryMenuBox")
        go("cardsBtn", "cardsBox")
        go("back", "queryMenuBox")
        go("backFromQueryMenuBtn", "homeBox")
        go("balanceBtn", "queryMenuBox")
        go("back", "homeBox")
        // Back on home leaves no screen to return to, so the activity finishes.
        phone.step("back")
        assertTrue(phone.activity.isFinishing)
    }
}
