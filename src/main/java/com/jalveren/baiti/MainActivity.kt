/*
 * Runs a small on-device tool that switches between a home panel, a query menu, two query forms
 * and one shared WebView, and looks up account usage on a router's web user page. A broadband
 * query downloads a spreadsheet on a worker thread, parses its first sheet straight from the zip's
 * XML, and takes the credentials from the row whose subscriber-number column matches the input; a
 * card query takes them from the form instead. Both then enter the same timed chain on the main
 * thread: load the user page, inject script that fills and submits the login form, poll the page
 * text until it looks logged in or the try limit is reached, then pull the full HTML. That HTML is
 * scraped with regular expressions into ParsedData, sizes are summed and formatted, and the text
 * goes to whichever panel pendingMode names. The pending fields carry the credentials and mode
 * across those delayed callbacks and hold only the most recent query.
 */
package com.jalveren.baiti

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import org.json.JSONTokener

class MainActivity : ComponentActivity() {

    /**
     * The first two addresses open in the visible WebView, the spreadsheet is fetched through
     * HttpURLConnection, and the router page is what the scripted login loads.
     */
    private val loginUrl = "http://a.com"
    private val servicesUrl = "http://a.com/serv.html"
    private val excelUrl = "https://files.example/bs.xlsx"
    private val routerUserUrl = "http://192.168.3.2/user"

    /**
     * Sent both by the WebView and by the spreadsheet download, so the router and the file host
     * see the same desktop browser string.
     */
    private val userAgent =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:149.0) Gecko/20100101 Firefox/149.0"

    /**
     * These panels and the WebView are shown one at a time; hideAll clears all of them before any
     * one is made visible.
     */
    private lateinit var homeBox: ScrollView
    private lateinit var queryMenuBox: ScrollView
    private lateinit var broadbandBox: ScrollView
    private lateinit var cardsBox: ScrollView

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    private lateinit var loginBtn: Button
    private lateinit var servicesBtn: Button

    private lateinit var balanceBtn: Button
    private lateinit var broadbandBtn: Button
    private lateinit var cardsBtn: Button

    private lateinit var backFromQueryMenuBtn: Button
    private lateinit var doBroadbandQueryBtn: Button
    private lateinit var backFromBroadbandBtn: Button
    private lateinit var doCardQueryBtn: Button
    private lateinit var backFromCardsBtn: Button

    private lateinit var subscriberIdEdit: EditText
    private lateinit var broadbandResultText: TextView

    private lateinit var cardUserEdit: EditText
    private lateinit var cardPassEdit: EditText
    private lateinit var cardResultText: TextView

    /**
     * Set by startWebViewLogin and read later by the delayed inject and read callbacks;
     * pendingMode picks the result panel and formatter, and any value other than broadband goes to
     * the card panel.
     */
    private var pendingUsername: String = ""
    private var pendingPassword: String = ""
    private var pendingMode: String = ""

    /**
     * Filled from the matched spreadsheet row on the worker thread and read only by
     * formatBroadbandResult; a card query leaves them as the last broadband lookup set them.
     */
    private var currentSubId: String = ""
    private var currentSubscriberName: String = ""

    /**
     * Collects scraped values; the fields are vars because parseResult fills them one extractor at
     * a time, and each text field stays empty when its label is not found. found is derived last
     * from the other fields.
     */
    data class ParsedData(
        var found: Boolean = false,
        var rawPreview: String = "",
        var tillTime: String = "",
        var timeLeft: String = "",
        var moneyPaid: String = "",
        var moneyUsed: String = "",
        var moneyLeft: String = "",
        var uptimeUsed: String = "",
        var totalDownloadUsed: String = "",
        var totalUploadUsed: String = "",
        var actualProfile: String = "",
        var validUntil: String = "",
        var speedLimit: String = "",
        var traffic: String = "",
        var sessions: List<SessionRow> = emptyList(),
        var payments: List<PaymentRow> = emptyList()
    )

    /**
     * One row of the c_52 table, with cells taken by position; parseSessions builds one only when
     * the row has at least nine cells.
     */
    data class SessionRow(
        val username: String,
        val status: String,
        val userIp: String,
        val fromTime: String,
        val tillTime: String,
        val uptime: String,
        val download: String,
        val upload: String,
        val mac: String
    )

    /**
     * One row of the c_61 table; parsePayments needs at least seven cells and uses the first seven
     * in order.
     */
    data class PaymentRow(
        val username: String,
        val endTime: String,
        val status: String,
        val price: String,
        val currency: String,
        val result: String,
        val type: String
    )

    /**
     * status is either ok or error, set in readDataFromLoggedWebView; the formatters branch only
     * on whether it equals ok.
     */
    data class QueryResult(
        val status: String,
        val message: String,
        val data: ParsedData
    )

    /**
     * Views must be bound before setupWebView and the listeners run, since every handler reads
     * these lateinit fields.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        homeBox = findViewById(R.id.homeBox)
        queryMenuBox = findViewById(R.id.queryMenuBox)
        broadbandBox = findViewById(R.id.broadbandBox)
        cardsBox = findViewById(R.id.cardsBox)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)

        loginBtn = findViewById(R.id.loginBtn)
        servicesBtn = findViewById(R.id.servicesBtn)

        balanceBtn = findViewById(R.id.balanceBtn)
        broadbandBtn = findViewById(R.id.broadbandBtn)
        cardsBtn = findViewById(R.id.cardsBtn)

        backFromQueryMenuBtn = findViewById(R.id.backFromQueryMenuBtn)

        doBroadbandQueryBtn = findViewById(R.id.doBroadbandQueryBtn)
        backFromBroadbandBtn = findViewById(R.id.backFromBroadbandBtn)

        doCardQueryBtn = findViewById(R.id.doCardQueryBtn)
        backFromCardsBtn = findViewById(R.id.backFromCardsBtn)

        subscriberIdEdit = findViewById(R.id.subscriberIdEdit)
        broadbandResultText = findViewById(R.id.broadbandResultText)

        cardUserEdit = findViewById(R.id.cardUserEdit)
        cardPassEdit = findViewById(R.id.cardPassEdit)
        cardResultText = findViewById(R.id.cardResultText)

        setupWebView()

        loginBtn.setOnClickListener {
            openNormalWeb(loginUrl)
        }

        servicesBtn.setOnClickListener {
            openNormalWeb(servicesUrl)
        }

        balanceBtn.setOnClickListener {
            showQueryMenu()
        }

        broadbandBtn.setOnClickListener {
            showBroadband()
        }

        cardsBtn.setOnClickListener {
            showCards()
        }

        backFromQueryMenuBtn.setOnClickListener {
            showHome()
        }

        backFromBroadbandBtn.setOnClickListener {
            showQueryMenu()
        }

        backFromCardsBtn.setOnClickListener {
            showQueryMenu()
        }

        doBroadbandQueryBtn.setOnClickListener {
            doBroadbandQuery()
        }

        doCardQueryBtn.setOnClickListener {
            doCardQuery()
        }

        /**
         * Back is resolved from the innermost visible state outward: WebView history first, then
         * the WebView itself back to home, then a form back to the menu, then the menu back to
         * home; only the home panel finishes the activity.
         */
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webView.visibility == View.VISIBLE && webView.canGoBack()) {
                        webView.goBack()
                    } else if (webView.visibility == View.VISIBLE) {
                        showHome()
                    } else if (broadbandBox.visibility == View.VISIBLE) {
                        showQueryMenu()
                    } else if (cardsBox.visibility == View.VISIBLE) {
                        showQueryMenu()
                    } else if (queryMenuBox.visibility == View.VISIBLE) {
                        showHome()
                    } else {
                        finish()
                    }
                }
            }
        )
    }

    /**
     * Sets up the one WebView used both for plain browsing and for the scripted login; JavaScript
     * must be on because the login and the page readers run through evaluateJavascript, and
     * caching is off so each load fetches a fresh page.
     */
    private fun setupWebView() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = android.webkit.WebSettings.LOAD_NO_CACHE
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            userAgentString = this@MainActivity.userAgent
        }

        // Cookies must be accepted for the router's login session to persist between the injected
        // submit and the later page reads.
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webChromeClient = WebChromeClient()

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Every navigation is loaded here and reported as handled, so links keep opening
                // inside this WebView.
                view?.loadUrl(request?.url.toString())
                return true
            }

            // The progress bar follows page loads, covering both plain pages and each step of the
            // scripted login.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                super.onPageFinished(view, url)
            }
        }
    }

    /**
     * Resets to a blank screen, progress bar included; every show method calls this first so only
     * one panel is visible at a time.
     */
    private fun hideAll() {
        homeBox.visibility = View.GONE
        queryMenuBox.visibility = View.GONE
        broadbandBox.visibility = View.GONE
        cardsBox.visibility = View.GONE
        webView.visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * Stops any page in flight so leaving the WebView does not keep a load running behind the home
     * panel.
     */
    private fun showHome() {
        webView.stopLoading()
        hideAll()
        homeBox.visibility = View.VISIBLE
    }

    private fun showQueryMenu() {
        webView.stopLoading()
        hideAll()
        queryMenuBox.visibility = View.VISIBLE
    }

    /**
     * Does not stop loading, since readDataFromLoggedWebView calls it to display results once the
     * page reads are done.
     */
    private fun showBroadband() {
        hideAll()
        broadbandBox.visibility = View.VISIBLE
    }

    private fun showCards() {
        hideAll()
        cardsBox.visibility = View.VISIBLE
    }

    /**
     * Alpha is reset to 1 because startWebViewLogin may have left the WebView nearly transparent,
     * and the progress bar is shown again after hideAll cleared it.
     */
    private fun openNormalWeb(url: String) {
        hideAll()
        webView.alpha = 1f
        webView.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE
        webView.loadUrl(url)
    }

    /* =======================================================
       Broadband Query:
       1) يقرأ رقم المشترك من Excel
       2) يحصل على اسم المستخدم وكلمة السر
       3) يفتح صفحة user في الراوتر
       4) يقرأ البيانات ويحللها
    ======================================================= */

    private fun doBroadbandQuery() {
        // Runs the spreadsheet download and parse on a worker thread, because network access is
        // not allowed on the main thread, and posts every view change back with runOnUiThread. The
        // typed id is normalized with cleanNumber like the sheet cells, so an input of 123 matches
        // a cell stored as 123.0.
        val subId = cleanNumber(subscriberIdEdit.text.toString())

        if (subId.isEmpty()) {
            broadbandResultText.text = "اكتب رقم المشترك"
            return
        }

        broadbandResultText.text = "جاري قراءة ملف الإكسل..."
        progressBar.visibility = View.VISIBLE

        thread {
            try {
                val rows = loadExcelRows()

                // Compares normalized ids; when several rows share the id, only the first in sheet
                // order is used.
                val matchedRows = rows.filter {
                    cleanNumber(it["رقم المشترك"] ?: "") == subId
                }

                if (matchedRows.isEmpty()) {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        broadbandResultText.text = "المشترك غير موجود في ملف الإكسل"
                    }
                    return@thread
                }

                val row = matchedRows.first()

                currentSubId = subId
                currentSubscriberName = cleanNumber(row["اسم المشترك"] ?: "")

                val username = cleanNumber(row["اسم المستخدم"] ?: "")
                val passwordRaw = cleanNumber(row["كلمة السر"] ?: "")
                // A blank password cell falls back to the username, the same rule doCardQuery
                // applies to the form.
                val password = if (passwordRaw.isEmpty()) username else passwordRaw

                if (username.isEmpty()) {
                    runOnUiThread {
                        progressBar.visibility = View.GONE
                        broadbandResultText.text = """
                            اسم المستخدم فارغ في الإكسل.
                            
                            رقم المشترك: $subId
                            اسم المشترك: $currentSubscriberName
                            """.trimIndent()
                    }
                    return@thread
                }

                // startWebViewLogin drives the WebView, which must be used from the main thread,
                // so it is called inside runOnUiThread.
                runOnUiThread {
                    broadbandResultText.text = """
                        جاري تسجيل الدخول للراوتر...
                        
                        رقم المشترك: $subId
                        اسم المشترك: $currentSubscriberName
                        اسم المستخدم: $username
                        """.trimIndent()

                    startWebViewLogin(username, password, "broadband")
                }

            } catch (e: Exception) {
                // Any failure in the download, unzip or parse, including the HTTP status exception
                // from downloadBytes, ends here with its message shown.
                runOnUiThread {
                    progressBar.visibility = View.GONE
                    broadbandResultText.text = "خطأ:\n${e.message}"
                }
            }
        }
    }

    /* =======================================================
       Card Query:
       - يدخل اسم المستخدم/كلمة السر يدوياً
       - إذا كلمة السر فارغة تصبح = اسم المستخدم
       - يدخل مباشرة إلى صفحة الراوتر
    ======================================================= */

    private fun doCardQuery() {
        // Runs entirely on the main thread because nothing is downloaded; the typed values get the
        // same cleanNumber normalization as spreadsheet cells, so a trailing .0 is dropped from
        // them too.
        val username = cleanNumber(cardUserEdit.text.toString())
        val passwordRaw = cleanNumber(cardPassEdit.text.toString())
        val password = if (passwordRaw.isEmpty()) username else passwordRaw

        if (username.isEmpty()) {
            cardResultText.text = "اكتب اسم المستخدم"
            return
        }

        cardResultText.text = """
            جاري تسجيل الدخول للراوتر...
            
            اسم المستخدم: $username
            """.trimIndent()

        startWebViewLogin(username, password, "card")
    }

    /* =======================================================
       Auto Login Entry
       يفتح /user مباشرة، ثم يعبي الخانات ويضغط Log in
       بعد تحميل الصفحة تلقائياً.
    ======================================================= */

    private fun startWebViewLogin(username: String, password: String, mode: String) {
        // Stores the credentials and mode for the delayed callbacks, then starts a fixed-time
        // chain: injection 4000 ms after the load starts, the first read 4000 ms after that, then
        // up to twelve retries at 2500 ms, so the last forced read comes about 38 seconds after
        // this call.
        pendingUsername = username
        pendingPassword = password
        pendingMode = mode

        progressBar.visibility = View.VISIBLE

        // Clearing cookies, cache and history makes the page open without any session left from
        // the previous query.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()

        webView.clearCache(true)
        webView.clearHistory()

        webView.visibility = View.VISIBLE
        // With near-zero alpha the WebView stays visible, so it still renders the page for the
        // scripts while remaining almost unseen.
        webView.alpha = 0.01f

        webView.loadUrl(routerUserUrl)

        // Injection is timed rather than tied to onPageFinished; if the page takes longer than
        // 4000 ms the script may run against an incomplete page, and the polling in
        // waitLoginThenRead decides the result.
        Handler(Looper.getMainLooper()).postDelayed({
            injectLoginToRouter()
        }, 4000)
    }

    /* =======================================================
       هنا يتم الدخول تلقائياً إلى صفحة الراوتر
    ======================================================= */

    private fun injectLoginToRouter() {
        // Both values pass through jsEscape because they are spliced into single-quoted JavaScript
        // literals below.
        val u = jsEscape(pendingUsername)
        val p = jsEscape(pendingPassword)

        // Looks up the fields by the ids c_8, c_10 and c_11 and, if either input is missing, falls
        // back to the first text and first password input. After setting each value it fires
        // input, change, key and blur events so page scripts listening for edits see it.
        // Submission waits 1000 ms and tries c_11, then the first element whose trimmed text is
        // log in, login or دخول, then the first button.
        val js = """
            (function() {
                try {
                    function fire(el) {
                        el.dispatchEvent(new Event('input', { bubbles: true }));
                        el.dispatchEvent(new Event('change', { bubbles: true }));
                        el.dispatchEvent(new KeyboardEvent('keydown', { bubbles: true }));
                        el.dispatchEvent(new KeyboardEvent('keyup', { bubbles: true }));
                        el.dispatchEvent(new Event('blur', { bubbles: true }));
                    }

                    var userBox = document.getElementById('c_8');
                    var passBox = document.getElementById('c_10');
                    var loginBtn = document.getElementById('c_11');

                    if (!userBox || !passBox) {
                        var inputs = document.getElementsByTagName('input');

                        for (var i = 0; i < inputs.length; i++) {
                            var t = (inputs[i].type || '').toLowerCase();

                            if (t === 'text' && !userBox) {
                                userBox = inputs[i];
                            }

                            if (t === 'password' && !passBox) {
                                passBox = inputs[i];
                            }
                        }
                    }

                    if (userBox) {
                        userBox.focus();
                        userBox.value = '$u';
                        fire(userBox);
                    }

                    if (passBox) {
                        passBox.focus();
                        passBox.value = '$p';
                        fire(passBox);
                    }

                    setTimeout(function() {
                        if (loginBtn) {
                            loginBtn.click();
                            return;
                        }

                        var all = document.getElementsByTagName('*');

                        for (var j = 0; j < all.length; j++) {
                            var txt = (all[j].innerText || all[j].textContent || '').trim().toLowerCase();

                            if (txt === 'log in' || txt === 'login' || txt === 'دخول') {
                                all[j].click();
                                return;
                            }
                        }

                        var buttons = document.getElementsByTagName('button');
                        if (buttons.length > 0) {
                            buttons[0].click();
                            return;
                        }
                    }, 1000);

                    return 'filled';
                } catch(e) {
                    return 'error: ' + e;
                }
            })();
        """.trimIndent()

        // The callback is null, so the script's returned string is ignored; success is judged only
        // by the page text read later.
        webView.evaluateJavascript(js, null)

        // Counted from injection, this wait also has to cover the script's own 1000 ms submit
        // delay and the page load that follows the submit.
        Handler(Looper.getMainLooper()).postDelayed({
            waitLoginThenRead(0)
        }, 4000)
    }

    /* =======================================================
       ينتظر بعد الضغط على Log in ثم يقرأ البيانات
    ======================================================= */

    private fun waitLoginThenRead(tryNo: Int) {
        // Polls the page's visible text, with tryNo counting from 0. Each round checks first for
        // an invalid-credentials message, then treats the page as loaded when a data label appears
        // and no login-page phrase does; otherwise it reschedules itself after 2500 ms. At tryNo
        // 12 it stops waiting and reads whatever is there, so at most thirteen text reads happen.
        val js = """
            (function() {
                try {
                    return document.body ? (document.body.innerText || document.body.textContent || '') : '';
                } catch(e) {
                    return 'ERROR: ' + e;
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(js) { result ->
            val pageText = try {
                // evaluateJavascript delivers the value JSON-encoded, so a string arrives quoted
                // and escaped; nextValue turns it back into plain text, and anything that fails to
                // parse is used raw.
                JSONTokener(result).nextValue().toString()
            } catch (e: Exception) {
                result ?: ""
            }

            // Case-insensitive: either the phrase invalid username, or invalid and password
            // anywhere on the same page.
            val invalid =
                pageText.contains("invalid username", true) ||
                        (pageText.contains("invalid", true) && pageText.contains("password", true))

            if (invalid) {
                readDataFromLoggedWebView(invalidLogin = true)
                return@evaluateJavascript
            }

            // Data labels can appear while login words remain, so both tests are needed; a page
            // containing both Profile and Log in keeps polling.
            val stillLogin =
                pageText.contains("Login Password", true) ||
                        pageText.contains("Log in", true) ||
                        pageText.contains("Please wait", true)

            val hasData =
                pageText.contains("Summary", true) ||
                        pageText.contains("Profile", true) ||
                        pageText.contains("Till time", true) ||
                        pageText.contains("Actual profile", true) ||
                        pageText.contains("Total Download Used", true)

            if (hasData && !stillLogin) {
                readDataFromLoggedWebView()
                return@evaluateJavascript
            }

            if (tryNo < 12) {
                Handler(Looper.getMainLooper()).postDelayed({
                    waitLoginThenRead(tryNo + 1)
                }, 2500)
            } else {
                readDataFromLoggedWebView()
            }
        }
    }

    /**
     * Last step of the login chain; it takes the whole document HTML rather than visible text
     * because the extractors match table and span markup. invalidLogin only changes the error
     * message; the HTML is parsed either way, so data found on the page still gives an ok result.
     */
    private fun readDataFromLoggedWebView(invalidLogin: Boolean = false) {
        val js = """
            (function() {
                try {
                    return document.documentElement.outerHTML;
                } catch(e) {
                    return 'ERROR: ' + e;
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(js) { result ->
            progressBar.visibility = View.GONE
            webView.alpha = 1f
            webView.visibility = View.GONE

            val html = try {
                JSONTokener(result).nextValue().toString()
            } catch (e: Exception) {
                result ?: ""
            }

            val parsed = parseResult(html, pendingUsername)

            // On failure the copy keeps whatever fields were found and carries a tag-stripped
            // preview of up to 3000 characters of the page for display.
            val queryResult = if (parsed.found) {
                QueryResult(
                    status = "ok",
                    message = "تم جلب البيانات",
                    data = parsed
                )
            } else {
                QueryResult(
                    status = "error",
                    message = if (invalidLogin) "اسم المستخدم أو كلمة المرور غير صحيحة" else "تم الدخول لكن لم أجد البيانات",
                    data = parsed.copy(
                        rawPreview = cleanText(html).take(3000)
                    )
                )
            }

            // Any mode other than broadband, an empty one included, is shown in the card panel.
            if (pendingMode == "broadband") {
                showBroadband()
                broadbandResultText.text = formatBroadbandResult(queryResult)
            } else {
                showCards()
                cardResultText.text = formatCardResult(queryResult)
            }
        }
    }

    /* =======================================================
       تحليل HTML داخل التطبيق
    ======================================================= */

    private fun parseResult(textInput: String, username: String): ParsedData {
        // Unescapes entities once up front so labels and tags match, then tries structured
        // patterns (span text and label/value table cells) before the looser extractRawValue and
        // extractActualProfileRaw fallbacks. found is true when any of the eight profile, date,
        // traffic, time or usage fields, or any session or payment row, was extracted; the money
        // fields and speedLimit are filled but do not count toward it.
        val text = htmlUnescape(textInput)
        val data = ParsedData()

        data.rawPreview = cleanText(text).take(3000)

        val options = setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)

        // Captures the parenthesized text only when the closing parenthesis is directly followed
        // by </span>; the lazy group stops at the first such close.
        data.actualProfile = extractBetween(
            text,
            Regex("Actual profile\\s*\\((.*?)\\)</span>", options)
        )

        data.validUntil = extractSpanLine(text, "Valid until:")
        data.speedLimit = extractSpanLine(text, "Speed limit:")
        data.traffic = extractSpanLine(text, "Traffic:")

        data.tillTime = extractPair(text, "Till time:")
        data.timeLeft = extractPair(text, "Time left:")
        data.moneyPaid = extractPair(text, "Money paid:")
        data.moneyUsed = extractPair(text, "Money used:")
        data.moneyLeft = extractPair(text, "Money left:")
        data.uptimeUsed = extractPair(text, "Uptime Used:")
        data.totalDownloadUsed = extractPair(text, "Total Download Used:")
        data.totalUploadUsed = extractPair(text, "Total Upload Used:")

        if (data.tillTime.isEmpty()) data.tillTime = extractRawValue(text, "Till time:")
        if (data.timeLeft.isEmpty()) data.timeLeft = extractRawValue(text, "Time left:")
        if (data.uptimeUsed.isEmpty()) data.uptimeUsed = extractRawValue(text, "Uptime Used:")
        if (data.totalDownloadUsed.isEmpty()) data.totalDownloadUsed = extractRawValue(text, "Total Download Used:")
        if (data.totalUploadUsed.isEmpty()) data.totalUploadUsed = extractRawValue(text, "Total Upload Used:")
        if (data.traffic.isEmpty()) data.traffic = extractRawValue(text, "Traffic:")
        if (data.actualProfile.isEmpty()) data.actualProfile = extractActualProfileRaw(text)

        data.sessions = parseSessions(text, username)
        data.payments = parsePayments(text, username)

        data.found =
            listOf(
                data.actualProfile,
                data.validUntil,
                data.traffic,
                data.tillTime,
                data.timeLeft,
                data.uptimeUsed,
                data.totalDownloadUsed,
                data.totalUploadUsed
            ).any { it.isNotEmpty() } ||
                    data.sessions.isNotEmpty() ||
                    data.payments.isNotEmpty()

        return data
    }

    /**
     * Scans rows whose id starts with c_52_tr_, splits each into cleaned td texts and keeps a row
     * only when it has at least nine cells and its first cell equals the username exactly, case
     * included.
     */
    private fun parseSessions(text: String, username: String): List<SessionRow> {
        val rows = mutableListOf<SessionRow>()
        val trs = Regex(
            "<tr id=\"c_52_tr_[^\"]+\">(.*?)</tr>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )

        for (trMatch in trs.findAll(text)) {
            val tr = trMatch.groupValues[1]
            val cells = Regex(
                "<td[^>]*>(.*?)</td>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).findAll(tr).map { cleanText(it.groupValues[1]) }.toList()

            if (cells.size >= 9 && cells[0] == username) {
                rows.add(
                    SessionRow(
                        username = cells[0],
                        status = cells[1],
                        userIp = cells[2],
                        fromTime = cells[3],
                        tillTime = cells[4],
                        uptime = cells[5],
                        download = cells[6],
                        upload = cells[7],
                        mac = cells[8]
                    )
                )
            }
        }

        return rows
    }

    /**
     * Same scan as parseSessions for rows whose id starts with c_61_tr_, requiring seven cells and
     * the username in the first.
     */
    private fun parsePayments(text: String, username: String): List<PaymentRow> {
        val rows = mutableListOf<PaymentRow>()
        val trs = Regex(
            "<tr id=\"c_61_tr_[^\"]+\">(.*?)</tr>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )

        for (trMatch in trs.findAll(text)) {
            val tr = trMatch.groupValues[1]
            val cells = Regex(
                "<td[^>]*>(.*?)</td>",
                setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
            ).findAll(tr).map { cleanText(it.groupValues[1]) }.toList()

            if (cells.size >= 7 && cells[0] == username) {
                rows.add(
                    PaymentRow(
                        username = cells[0],
                        endTime = cells[1],
                        status = cells[2],
                        price = cells[3],
                        currency = cells[4],
                        result = cells[5],
                        type = cells[6]
                    )
                )
            }
        }

        return rows
    }

    /* =======================================================
       تنسيق العرض
    ======================================================= */

    private fun formatBroadbandResult(result: QueryResult): String {
        // On failure the message and raw preview replace the figures. Otherwise the expiry prefers
        // validUntil and falls back to tillTime, and the subscriber id and name come from the
        // fields set by doBroadbandQuery.
        if (result.status != "ok") {
            return """
                ❌ فشل جلب بيانات المشترك
                
                ${result.message}
                
                --- معاينة الرد ---
                ${result.data.rawPreview}
            """.trimIndent()
        }

        val d = result.data

        val packageName = valueOrUnknown(d.actualProfile)
        val packageCredit = getPackageCredit(d)
        val usedCredit = getUsedCredit(d)
        val remainingCredit = getRemainingCredit(d)

        val expire = if (d.validUntil.isNotEmpty()) d.validUntil else d.tillTime

        return """
            ✅ بيانات المشترك
            
            رقم المشترك: $currentSubId
            اسم المشترك: $currentSubscriberName
            الباقة: $packageName
            رصيد الباقة: $packageCredit
            الرصيد المستخدم: $usedCredit
            الرصيد المتبقي: $remainingCredit
            تاريخ الانتهاء: ${formatDateJalveren(expire)}
        """.trimIndent()
    }

    /**
     * Same figures as the broadband text plus uptime and a status: new when the summed download
     * and upload bytes are zero or unparseable, used otherwise.
     */
    private fun formatCardResult(result: QueryResult): String {
        if (result.status != "ok") {
            return """
                ❌ فشل جلب بيانات الكرت
                
                ${result.message}
                
                --- معاينة الرد ---
                ${result.data.rawPreview}
            """.trimIndent()
        }

        val d = result.data

        val packageName = valueOrUnknown(d.actualProfile)
        val packageCredit = getPackageCredit(d)
        val usedCredit = getUsedCredit(d)
        val remainingCredit = getRemainingCredit(d)

        val expire = if (d.validUntil.isNotEmpty()) d.validUntil else d.tillTime
        val usedBytes = getUsedBytes(d)

        val status = if (usedBytes <= 0L) "جديد" else "مستخدم"

        return """
            ✅ بيانات الكرت
            
            اسم المستخدم: $pendingUsername
            الباقة: $packageName
            رصيد الباقة: $packageCredit
            الرصيد المستخدم: $usedCredit
            الرصيد المتبقي: $remainingCredit
            الوقت المستخدم: ${valueOrUnknown(d.uptimeUsed)}
            تاريخ الانتهاء: ${formatDateJalveren(expire)}
            الحالة: $status
        """.trimIndent()
    }

    /**
     * Normalizes with cleanNumber, then tries each pattern in order with lenient parsing off and
     * English month names, returning the first success as HH:mm dd/MM/yyyy. Patterns with a time
     * come before their date-only form because parse accepts a match of a leading part and would
     * otherwise drop the time. Day-first patterns precede month-first ones, so a value valid both
     * ways is read day first; text fitting no pattern is returned unchanged.
     */
    private fun formatDateJalveren(value: String): String {
        val v = cleanNumber(value)
        if (v.isEmpty() || v.equals("Unknown", true)) return "غير محدد"

        val formats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "dd/MM/yyyy HH:mm:ss",
            "dd/MM/yyyy HH:mm",
            "dd/MM/yyyy",
            "MM/dd/yyyy HH:mm:ss",
            "MM/dd/yyyy HH:mm",
            "MM/dd/yyyy",
            "MMM/dd/yyyy HH:mm:ss",
            "MMM/dd/yyyy HH:mm",
            "MMM/dd/yyyy",
            "MMMM/dd/yyyy HH:mm:ss",
            "MMMM/dd/yyyy HH:mm",
            "MMMM/dd/yyyy",
            "MMM/dd/yy HH:mm:ss",
            "MMM/dd/yy HH:mm",
            "MMM/dd/yy"
        )

        for (f in formats) {
            try {
                val parser = SimpleDateFormat(f, Locale.ENGLISH)
                parser.isLenient = false
                // A failed parse throws, and the empty catch moves on to the next pattern.
                val date = parser.parse(v) ?: continue
                val out = SimpleDateFormat("HH:mm dd/MM/yyyy", Locale.ENGLISH)
                return out.format(date)
            } catch (e: Exception) {
            }
        }

        return v
    }

    /* =======================================================
       حسابات الرصيد
    ======================================================= */

    private fun getPackageCredit(d: ParsedData): String {
        // Takes the first size token from the traffic text, so Traffic: 10 GB / 30 days gives 10
        // GB, which becomes 10737418240 bytes and is formatted back as 10.00 GB, matching the
        // units of the other figures.
        val traffic = extractFirstSize(d.traffic)
        return if (traffic.isNotEmpty()) {
            val bytes = parseSizeToBytes(traffic) ?: 0L
            bytesToHuman(bytes)
        } else {
            "غير محدد"
        }
    }

    /**
     * Used volume is download plus upload; a missing or unparseable side counts as zero, so both
     * missing gives 0.
     */
    private fun getUsedBytes(d: ParsedData): Long {
        val down = parseSizeToBytes(d.totalDownloadUsed) ?: 0L
        val up = parseSizeToBytes(d.totalUploadUsed) ?: 0L
        return down + up
    }

    private fun getUsedCredit(d: ParsedData): String {
        return bytesToHuman(getUsedBytes(d))
    }

    /**
     * Remaining is the traffic size minus the used bytes; bytesToHuman clamps negatives, so 10 GB
     * of traffic with 12 GB used shows 0 B. Without a positive traffic size the result is the
     * not-specified text instead of a number.
     */
    private fun getRemainingCredit(d: ParsedData): String {
        val trafficBytes = parseSizeToBytes(extractFirstSize(d.traffic))
        val usedBytes = getUsedBytes(d)

        return if (trafficBytes != null && trafficBytes > 0L) {
            bytesToHuman(trafficBytes - usedBytes)
        } else {
            "غير محدد"
        }
    }

    /* =======================================================
       Regex Helpers
    ======================================================= */

    private fun extractBetween(text: String, regex: Regex): String {
        // Returns the cleaned first capture group, or an empty string when the regex does not
        // match.
        return cleanText(regex.find(text)?.groupValues?.getOrNull(1) ?: "")
    }

    /**
     * Matches a label at the end of one table cell and takes the content of the next td, so Till
     * time:</td><td class=x>value</td> yields value.
     */
    private fun extractPair(text: String, label: String): String {
        val regex = Regex(
            Regex.escape(label) + "\\s*</td>\\s*<td[^>]*>(.*?)</td>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        return extractBetween(text, regex)
    }

    /**
     * Takes everything after the label up to the next </span>, across tags and line breaks, then
     * strips the tags.
     */
    private fun extractSpanLine(text: String, label: String): String {
        val regex = Regex(
            Regex.escape(label) + "\\s*(.*?)</span>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        return extractBetween(text, regex)
    }

    /**
     * Fallback for pages where the label is followed by plain text. Literal backslash-n and
     * backslash-t sequences are converted, covering text still in JSON-escaped form, and the value
     * runs to the end of the line or the next tag. The second pattern also accepts spaces before
     * the colon, as in Time left : 2d.
     */
    private fun extractRawValue(text: String, label: String): String {
        val clean = htmlUnescape(text)
            .replace("\\n", "\n")
            .replace("\\t", " ")
            .replace("\r", "\n")
            .replace("\t", " ")

        val labelNoColon = label.removeSuffix(":")

        val patterns = listOf(
            Regex(Regex.escape(label) + "\\s*([^\\n<]+)", RegexOption.IGNORE_CASE),
            Regex(Regex.escape(labelNoColon) + "\\s*:\\s*([^\\n<]+)", RegexOption.IGNORE_CASE)
        )

        for (p in patterns) {
            val m = p.find(clean)
            if (m != null) {
                return cleanText(m.groupValues[1])
            }
        }

        return ""
    }

    /**
     * Looser than the span-based pattern in parseResult: takes the parenthesized text wherever it
     * appears, up to the first closing parenthesis.
     */
    private fun extractActualProfileRaw(text: String): String {
        val match = Regex(
            "Actual profile\\s*\\(([^)]+)\\)",
            RegexOption.IGNORE_CASE
        ).find(text)?.groupValues?.getOrNull(1) ?: ""

        return cleanText(match)
    }

    /**
     * Returns the number and unit together, such as 10.5 GiB out of a longer string, or empty when
     * none is found; the alternatives are tried in order, so a binary unit matches where the
     * decimal ones fail.
     */
    private fun extractFirstSize(value: String): String {
        val rgx = Regex("([\\d.]+)\\s*(TB|GB|MB|KB|B|TiB|GiB|MiB|KiB)", RegexOption.IGNORE_CASE)
        return rgx.find(value)?.value ?: ""
    }

    /**
     * Folds units to tb, gb, mb, kb or b and multiplies by powers of 1024, so binary and decimal
     * suffixes give the same value; 1.5 GB becomes 1610612736. Commas are removed first, so 1,024
     * MB reads as 1024 MB. Returns null for blank input or when no number with a unit is found.
     */
    private fun parseSizeToBytes(value: String?): Long? {
        if (value == null || value.isBlank()) return null

        val v = value
            .lowercase()
            .replace(",", "")
            .replace("bytes", "b")
            .replace("byte", "b")
            .replace("tib", "tb")
            .replace("gib", "gb")
            .replace("mib", "mb")
            .replace("kib", "kb")
            .trim()

        val m = Regex("([\\d.]+)\\s*(tb|gb|mb|kb|b)", RegexOption.IGNORE_CASE).find(v)
            ?: return null

        val num = m.groupValues[1].toDoubleOrNull() ?: return null
        val unit = m.groupValues[2].lowercase()

        return when (unit) {
            "tb" -> (num * 1024.0 * 1024.0 * 1024.0 * 1024.0).toLong()
            "gb" -> (num * 1024.0 * 1024.0 * 1024.0).toLong()
            "mb" -> (num * 1024.0 * 1024.0).toLong()
            "kb" -> (num * 1024.0).toLong()
            "b" -> num.toLong()
            else -> num.toLong()
        }
    }

    /**
     * Negative input is clamped to zero, and the thresholds are powers of 1024, so 1610612736
     * bytes prints as 1.50 GB and 500 stays 500 B.
     */
    private fun bytesToHuman(valueIn: Long): String {
        val value = maxOf(0L, valueIn)

        return when {
            value < 1024L -> "$value B"
            value < 1048576L -> String.format("%.2f KB", value / 1024.0)
            value < 1073741824L -> String.format("%.2f MB", value / 1048576.0)
            value < 1099511627776L -> String.format("%.2f GB", value / 1073741824.0)
            else -> String.format("%.2f TB", value / 1099511627776.0)
        }
    }

    /**
     * An empty value or the literal Unknown, in any case, is shown as not specified.
     */
    private fun valueOrUnknown(v: String): String {
        return if (v.isEmpty() || v.equals("Unknown", true)) "غير محدد" else v
    }

    /* =======================================================
       XLSX Reader: بدون مكتبات
       يقرأ أول شيت داخل bs.xlsx
    ======================================================= */

    private fun loadExcelRows(): List<Map<String, String>> {
        // Blocking: the download and the parse run on the calling thread, which is why
        // doBroadbandQuery calls this from a worker thread.
        val bytes = downloadBytes(excelUrl)
        return parseXlsxFirstSheet(bytes)
    }

    /**
     * Waits up to 20 s to connect and 30 s per read, throws for any status outside 200 to 299 with
     * the code in the message, and reads the whole body into memory.
     */
    private fun downloadBytes(urlText: String): ByteArray {
        val url = URL(urlText)
        val conn = url.openConnection() as HttpURLConnection

        conn.connectTimeout = 20000
        conn.readTimeout = 30000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", userAgent)

        conn.connect()

        if (conn.responseCode !in 200..299) {
            throw Exception("فشل تحميل ملف Excel: HTTP ${conn.responseCode}")
        }

        return conn.inputStream.use { it.readBytes() }
    }

    /**
     * Resolves the first sheet the way the package links it: the first sheet tag's r:id in
     * workbook.xml, then that id's Target in the workbook relationships, prefixed with xl/, with
     * rId1 and worksheets/sheet1.xml as fallbacks. The first row becomes the cleaned headers and
     * each later row a header-to-value map.
     */
    private fun parseXlsxFirstSheet(bytes: ByteArray): List<Map<String, String>> {
        val entries = unzipXlsx(bytes)

        val sharedStringsXml = entries["xl/sharedStrings.xml"] ?: ""
        val workbookXml = entries["xl/workbook.xml"] ?: ""
        val workbookRelsXml = entries["xl/_rels/workbook.xml.rels"] ?: ""

        val sharedStrings = parseSharedStrings(sharedStringsXml)

        val firstSheetRelId =
            Regex("<sheet[^>]*r:id=\"([^\"]+)\"").find(workbookXml)
                ?.groupValues?.getOrNull(1)
                ?: "rId1"

        val sheetTarget =
            Regex("<Relationship[^>]*Id=\"$firstSheetRelId\"[^>]*Target=\"([^\"]+)\"")
                .find(workbookRelsXml)
                ?.groupValues?.getOrNull(1)
                ?: "worksheets/sheet1.xml"

        val sheetPath = if (sheetTarget.startsWith("xl/")) {
            sheetTarget
        } else {
            "xl/${sheetTarget.trimStart('/')}"
        }

        // Falls back to sheet1.xml when the resolved path is not in the archive, and fails only
        // when neither exists.
        val sheetXml = entries[sheetPath]
            ?: entries["xl/worksheets/sheet1.xml"]
            ?: throw Exception("لم أستطع قراءة الشيت الأول من ملف Excel")

        val rows = parseSheetRows(sheetXml, sharedStrings)

        if (rows.isEmpty()) return emptyList()

        val headers = rows.first().map { cleanNumber(it) }
        val dataRows = mutableListOf<Map<String, String>>()

        for (i in 1 until rows.size) {
            val row = rows[i]
            val map = mutableMapOf<String, String>()

            for (c in headers.indices) {
                val key = headers[c]
                // Columns with an empty header are dropped, a header appearing twice keeps the
                // later column's value, and cells past the end of a short row become empty
                // strings.
                if (key.isNotEmpty()) {
                    map[key] = if (c < row.size) cleanNumber(row[c]) else ""
                }
            }

            // Rows whose kept values are all empty are skipped, so blank lines in the sheet do not
            // become records.
            if (map.values.any { it.isNotEmpty() }) {
                dataRows.add(map)
            }
        }

        return dataRows
    }

    /**
     * Keeps only .xml and .rels entries, decoded as UTF-8 and keyed by their full path inside the
     * archive.
     */
    private fun unzipXlsx(bytes: ByteArray): Map<String, String> {
        val result = mutableMapOf<String, String>()

        ZipInputStream(ByteArrayInputStream(bytes)).use { zip ->
            var entry = zip.nextEntry

            while (entry != null) {
                if (!entry.isDirectory && (entry.name.endsWith(".xml") || entry.name.endsWith(".rels"))) {
                    result[entry.name] = zip.readBytes().toString(Charsets.UTF_8)
                }
                zip.closeEntry()
                entry = zip.nextEntry
            }
        }

        return result
    }

    /**
     * List order follows the si elements, which cells of type s reference by index; rich text
     * split into several t runs is joined into one string.
     */
    private fun parseSharedStrings(xml: String): List<String> {
        if (xml.isEmpty()) return emptyList()

        val list = mutableListOf<String>()
        val siRegex = Regex("<si[^>]*>(.*?)</si>", RegexOption.DOT_MATCHES_ALL)

        for (m in siRegex.findAll(xml)) {
            val block = m.groupValues[1]
            val texts = Regex("<t[^>]*>(.*?)</t>", RegexOption.DOT_MATCHES_ALL)
                .findAll(block)
                .map { xmlDecode(it.groupValues[1]) }
                .joinToString("")

            list.add(texts)
        }

        return list
    }

    /**
     * Builds each row as cell text by column index. A cell with an r reference goes to its column,
     * so a row with only A1 and C1 becomes [a, empty, c]; a cell without one goes to the index
     * equal to the number of cells already placed. Type s values come from the shared strings,
     * with an out-of-range index giving empty, and other cells use v or else an inline t.
     */
    private fun parseSheetRows(sheetXml: String, sharedStrings: List<String>): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val rowRegex = Regex("<row[^>]*>(.*?)</row>", RegexOption.DOT_MATCHES_ALL)

        val cellRegex = Regex("<c([^>]*?)(?:/>|>(.*?)</c>)", RegexOption.DOT_MATCHES_ALL)

        for (rowMatch in rowRegex.findAll(sheetXml)) {
            val rowXml = rowMatch.groupValues[1]
            val values = sortedMapOf<Int, String>()

            for (cellMatch in cellRegex.findAll(rowXml)) {
                val attrs = cellMatch.groupValues[1]
                val cellBody = cellMatch.groupValues[2]

                // Only the column letters are used; the row number is ignored, and rows keep the
                // order they appear in.
                val ref = Regex("r=\"([A-Z]+)(\\d+)\"").find(attrs)?.groupValues?.getOrNull(1)
                val colIndex = if (ref != null) excelColumnToIndex(ref) else values.size

                val type = Regex("t=\"([^\"]+)\"").find(attrs)?.groupValues?.getOrNull(1) ?: ""

                val valueRaw =
                    Regex("<v[^>]*>(.*?)</v>", RegexOption.DOT_MATCHES_ALL)
                        .find(cellBody)
                        ?.groupValues
                        ?.getOrNull(1)
                        ?: Regex("<t[^>]*>(.*?)</t>", RegexOption.DOT_MATCHES_ALL)
                            .find(cellBody)
                            ?.groupValues
                            ?.getOrNull(1)
                            ?: ""

                val value = if (type == "s") {
                    val idx = valueRaw.toIntOrNull() ?: -1
                    if (idx >= 0 && idx < sharedStrings.size) sharedStrings[idx] else ""
                } else {
                    xmlDecode(valueRaw)
                }

                values[colIndex] = value
            }

            // Rows with no cells at all are skipped, and padding runs from column 0 up to the
            // highest index seen.
            if (values.isNotEmpty()) {
                val maxIndex = values.keys.maxOrNull() ?: 0
                rows.add((0..maxIndex).map { values[it] ?: "" })
            }
        }

        return rows
    }

    /**
     * Base 26 with A as 1, shifted to zero-based: A gives 0, Z gives 25, and AB gives (1*26+2)-1 =
     * 27.
     */
    private fun excelColumnToIndex(col: String): Int {
        var result = 0
        for (ch in col) {
            result = result * 26 + (ch - 'A' + 1)
        }
        return result - 1
    }

    /* =======================================================
       Text Helpers
    ======================================================= */

    private fun cleanNumber(value: String?): String {
        // Removes BOM and zero-width characters, turns non-breaking spaces into spaces, drops tabs
        // and line breaks, and trims. A trailing .0 is cut once, which undoes how a spreadsheet
        // stores whole numbers, so 700123.0 becomes 700123; any text ending in .0 is shortened the
        // same way.
        if (value == null) return ""

        var v = value
            .replace("\uFEFF", "")
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
            .replace("\u2060", "")
            .replace("\u00A0", " ")
            .replace("\t", "")
            .replace("\n", "")
            .replace("\r", "")
            .trim()

        if (v.endsWith(".0")) v = v.dropLast(2)

        return v
    }

    /**
     * Unescapes entities before replacing tags with spaces and collapsing whitespace, so escaped
     * markup such as &lt;b&gt; is stripped as well.
     */
    private fun cleanText(value: String?): String {
        if (value == null) return ""

        var x = htmlUnescape(value)
        x = x.replace(Regex("<[^>]+>"), " ")
        x = x.replace(Regex("\\s+"), " ").trim()

        return x
    }

    /**
     * Five passes undo up to five levels of nested escaping; &amp;lt; becomes &lt; in the first
     * pass and < in the second. Only the listed named entities and &#39; are handled.
     */
    private fun htmlUnescape(value: String): String {
        var x = value

        repeat(5) {
            x = x
                .replace("&amp;", "&")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&#39;", "'")
                .replace("&nbsp;", " ")
        }

        return x
    }

    /**
     * Entity decoding plus trimming, used for shared-string and cell text from the sheet.
     */
    private fun xmlDecode(value: String): String {
        return htmlUnescape(value).trim()
    }

    /**
     * Backslashes are doubled before the quotes are escaped, so the backslashes added for quotes
     * are not doubled again; the result is placed between single quotes in the login script.
     */
    private fun jsEscape(value: String): String {
        return cleanNumber(value)
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "")
            .replace("\r", "")
    }
}
