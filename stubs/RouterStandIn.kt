/*
 * Stand-in for the router (a device, not rebuilt): it holds the page that the router's
 * /user address shows a logged-in user, and answers the scripts that MainActivity leaves
 * on its WebView, as a WebView hands their values back (a JSON string), since Robolectric's
 * WebView loads nothing and runs no JavaScript.
 */
package com.jalveren.baiti

import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

class RouterStandIn(private val html: String) {
    private var answered: ValueCallback<String>? = null

    /** Answers each callback not answered yet; true when it answered any. */
    fun answer(webView: WebView): Boolean {
        val shadow = shadowOf(webView)
        var any = false
        while (true) {
            val callback = shadow.lastEvaluatedJavascriptCallback ?: return any
            if (callback === answered) return any
            answered = callback
            val value = if (shadow.lastEvaluatedJavascript.contains("outerHTML")) html else text()
            callback.onReceiveValue(JSONObject.quote(value))
            any = true
        }
    }

    /** The body's text, as innerText gives it. */
    private fun text(): String = html
        .substringAfter("<body>")
        .replace(Regex("<[^>]+>"), "\n")
        .replace(Regex("\\s*\\n\\s*"), "\n")
        .trim()
}
