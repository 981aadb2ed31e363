package com.jalveren.baiti

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app as its host starts it, with a person's steps: `ID` taps that view, `ID=TEXT` types
 * into that field, `back` presses the system back. The router and the workbook's server are
 * the stand-ins in stubs/; the app's Excel address is pointed at that server on 127.0.0.1.
 */
class Phone(routerPage: String, excelUrl: String? = null) {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val router = RouterStandIn(routerPage)

    init {
        if (excelUrl != null) {
            MainActivity::class.java.getDeclaredField("excelUrl").apply { isAccessible = true }
                .set(activity, excelUrl)
        }
    }

    fun <T : View> view(name: String): T =
        activity.findViewById(activity.resources.getIdentifier(name, "id", activity.packageName))

    /** Takes one step, then lets the app's threads and posted delays run as a phone's clock would. */
    fun step(step: String) {
        val before = Thread.getAllStackTraces().keys
        when {
            step == "back" -> activity.onBackPressed()
            "=" in step -> view<EditText>(step.substringBefore("=")).setText(step.substringAfter("="))
            else -> view<View>(step).performClick()
        }
        do {
            Thread.getAllStackTraces().keys.filter { it !in before && !it.isDaemon }.forEach { it.join(60_000) }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        } while (router.answer(view("webView")))
    }

    /** Calls one of the activity's private functions. */
    fun call(name: String, vararg args: Any): Any? = MainActivity::class.java.declaredMethods
        .first { it.name == name }.apply { isAccessible = true }.invoke(activity, *args)

    /** The text of each visible view; for the WebView, the address it loaded. */
    fun screen(): String = buildString { describe(activity.window.decorView, this) }.trim()

    private fun describe(v: View, out: StringBuilder) {
        if (!v.isShown) return
        val name = if (v.id > 0) activity.resources.getResourceEntryName(v.id) else ""
        when (v) {
            is WebView -> out.append("$name: ${shadowOf(v).lastLoadedUrl}\n")
            is EditText -> out.append("$name: ${v.text.ifEmpty { "(" + v.hint + ")" }}\n")
            is TextView -> out.append("$name: ${v.text}\n")
            is ScrollView -> out.append("[$name]\n")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) describe(v.getChildAt(i), out)
    }
}

/** Not a test: `mvn test -Dtest=Start [-Dsteps="..."] [-Drouter=FILE] [-Dexcel=FILE]`. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        ExcelServer(File(System.getProperty("excel") ?: "stubs/bs.xlsx")).use { excel ->
            val phone = Phone(File(System.getProperty("router") ?: "stubs/router-user.html").readText(), excel.url)
            println(phone.screen())
            for (step in System.getProperty("steps", "").split(";").filter { it.isNotBlank() }) {
                phone.step(step.trim())
                println("\n> $step\n${phone.screen()}")
            }
        }
    }
}
