package com.jaldanex.albania

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** The app's jobs through MainActivity, against the stand-in server that the build starts. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    /**
     * The rule starts no activity itself, since AppUnderTest launches MainActivity through
     * Robolectric and the rule only queries and idles its UI.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * Every app this test launches is recorded here so closeApps can tear each one down
     * afterwards.
     */
    private val apps = mutableListOf<AppUnderTest>()
    /**
     * Read through a getter, so every use reaches the preferences of the application context that
     * the running test has.
     */
    private val prefs get() = context.getSharedPreferences("algo_session", Context.MODE_PRIVATE)

    // Work that Compose posted to the main looper runs before Robolectric clears it, or the next test never gets idle.
    @After
    fun closeApps() {
        // Each activity goes through pause, stop and destroy in lifecycle order, so Compose
        // disposes its content before the looper is drained.
        apps.forEach { it.controller.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun launch(link: String? = null) = AppUnderTest(rule, link).also { apps += it }

    /**
     * The admin has no sign-in button, so admin sign-in starts from the server's admin login page,
     * whose redirect AppUnderTest turns into the launch link. A driver or client taps the matching
     * button, and settle then follows the page the app opened.
     */
    private fun signIn(role: String) = launch(if (role == "admin") "$apiBaseUrl/android-login/google?android=1&role=admin" else null).apply {
        if (role != "admin") tap(if (role == "driver") "Войти как водитель" else "Войти как клиент")
        settle()
        waitFor("Вход выполнен")
    }

    /**
     * Counts nodes whose whole text equals the argument; for example, two new orders give 2 for
     * "Статус: new".
     */
    private fun count(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().size

    /**
     * Calls GET /api/<path> with the api_token the app saved and parses the body as JSON.
     */
    private fun server(path: String) = JSONObject(standIn("$apiBaseUrl/api/$path", prefs.getString("api_token", "")!!).second)

    /** Sends an order through a dialog; returns what the stand-in holds of it. */
    private fun AppUnderTest.order(dialog: String, submit: String, vararg fields: Pair<String, String>): JSONObject {
        tap(dialog)
        (fields.toList() + ("Контакт" to "@traveller")).forEach { (label, value) -> type(label, value) }
        tap(submit)
        // Matches any text containing "создан", which lets the wait ignore the rest of the
        // confirmation.
        waitFor("создан", substring = true)
        settle()
        // The first order the server lists is taken as the one just sent.
        return server("orders").getJSONArray("orders").getJSONObject(0)
    }

    private fun AppUnderTest.soberOrder(to: String) = order("Трезвый водитель", "Заказать трезвого водителя", "Куда отвезти" to to)

    private fun waitForLog(line: String) = rule.waitUntil(5_000) { File("target/stand-in.log").readLines().any { line in it } }

    @Test
    fun startRestoresSavedSessionOrShowsSignIn() {
        // A blank token is not a usable session: the app asks for notification permission, clears
        // every preference and shows sign-in.
        prefs.edit().putString("role", "client").putString("api_token", " ").commit()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(launch().activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(1, count("Войти как клиент"))
        assertTrue(prefs.all.isEmpty())

        // A real session comes from the auto-login redirect's token, which is exchanged at the
        // consume endpoint for JSON holding api_token and the user.
        val token = Uri.parse(standIn("$apiBaseUrl/android-login/google?role=auto").second).getQueryParameter("token")
        val session = JSONObject(standIn("$apiBaseUrl/android-login/google/consume?token=$token").second)
        prefs.edit().putString("role", "client").putString("name", "Сохранённый клиент").putString("api_token", session.getString("api_token")).commit()
        launch().waitFor("Сохранённый клиент")
        // Restoring the session also registers the push token, which the server logs with the
        // user's id.
        waitForLog("api/push-token -> 200 user=${session.getJSONObject("user").getLong("id")} ")
    }

    @Test
    fun googleSignInSavesSessionAndUnknownTokenFails() {
        val app = launch()
        app.tap("Войти как клиент")
        // Tapping sign-in opens this server page in the browser, with the role and language in the
        // query.
        assertEquals("$apiBaseUrl/android-login/google?android=1&role=auto&lang=ru", shadowOf(app.activity).peekNextStartedActivity().dataString)
        app.settle()
        app.waitFor("Вход выполнен")
        assertEquals("client", prefs.getString("role", ""))

        // A deep link with a token the server does not know ends in the sign-in error instead of a
        // session.
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("jaldanex://google-auth?token=unknown")))
        app.waitFor("Не удалось войти через Google")
    }

    @Test
    fun referralLinksSaveNormalizedCode() {
        // "%20summer24%20" decodes to " summer24 ", which the app trims and upper-cases to
        // SUMMER24. A later link's ref replaces the saved code.
        val app = launch("jaldanex://ref?code=%20summer24%20")
        app.waitFor("Реферальный код применен: SUMMER24")
        app.controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://rideservice.example/blablabot/app?ref=tirana")))
        app.waitFor("Реферальный код применен: TIRANA")
        assertEquals("TIRANA", currentReferralCode(context))
    }

    @Test
    fun logoutClearsSessionAndShowsSignIn() {
        // Logging out removes every saved preference, not just the token.
        signIn("client").apply { tap("Выйти") }.waitFor("Войти как клиент")
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun signInRegistersPushTokenWithSessionApiToken() {
        signIn("driver")
        assertEquals("driver", prefs.getString("role", ""))
        // The logged body carries the token that FirebaseMessaging returns, under the user id the
        // app saved.
        waitForLog("api/push-token -> 200 user=${prefs.getLong("id", 0)} {\"token\":\"${FirebaseMessaging.getInstance().token.result}\"}")
    }

    @Test
    fun transferOrderUsesServerEstimateOrLocalGuess() {
        setLocation(41.3275, 19.8189)
        saveReferralCode(context, "SUMMER24")
        val app = signIn("client")
        app.tap("Трансфер")
        // Sending with no contact shows an error, and the server receives no order.
        app.tap("Отправить заказ")
        app.waitFor("Укажите контакт")
        assertEquals(0, server("orders").getJSONArray("orders").length())

        app.type("Откуда", "Тирана")
        app.type("Куда", "Круя")
        app.settle()
        // The "от" price for Тирана → Круя is shown before any distance; Тирана → Дуррес then
        // shows the server's distance.
        app.waitFor("от €30")
        app.type("Куда", "Дуррес")
        app.settle()
        app.waitFor("~39.3 км")
        app.tap("Когда")
        app.pickDateTime("20.12.2026", "18:30")
        val order = app.order("Отправить заказ", "Отправить заказ")
        // The fields are joined with "|" so one assertion compares them all. Price 35 and distance
        // 39.3 come from the route estimate, the pickup coordinates from setLocation and the
        // referral code from the saved SUMMER24.
        assertEquals("Тирана|Дуррес|20.12.2026|18:30|35|39.3|41.3275|19.8189|SUMMER24|@traveller",
            "from|to|date|time|price|distance_km|pickup_lat|pickup_lng|referral_code|contact_telegram".split("|").joinToString("|") { order.getString(it) })
        app.waitFor("#${order.getLong("id")} · Тирана → Дуррес")
        // The new order appears in the list, and the "Оформить заказ" text is gone once the form
        // has closed.
        assertEquals(0, count("Оформить заказ"))
    }

    @Test
    fun carWithDriverChargesHoursAtHourlyRate() {
        val app = signIn("client")
        app.tap("Авто с водителем")
        app.type("Сколько часов", "3")
        // 3 hours at €25 per hour gives the €75 total, which appears exactly once.
        app.waitFor("3 ч × €25 (1 пасс.)")
        assertEquals(1, count("€75"))
        val order = app.order("Сколько часов", "Заказать авто")
        assertEquals("3|75|Авто с водителем: 3 ч × €25 = €75", "rental_hours|price|comment".split("|").joinToString("|") { order.getString(it) })
    }

    @Test
    fun soberDriverOrderIsFixedPriceWithSummary() {
        val order = signIn("client").order("Трезвый водитель", "Заказать трезвого водителя", "Куда отвезти" to "Дуррес", "Комментарий" to "У отеля")
        // The fixed €50 summary comes first and the rider's comment follows after a newline.
        assertEquals("50|Трезвый водитель: €50\nУ отеля", "price|comment".split("|").joinToString("|") { order.getString(it) })
    }

    @Test
    fun ordersListShowsEachOrderWithStatus() {
        val app = signIn("client")
        val ids = listOf("Влёра", "Берат").map { app.soberOrder(it).getLong("id") }
        // Neither sober order has an origin typed, so both show the fixed label "Текущее
        // местоположение".
        app.waitFor("#${ids[0]} · Текущее местоположение → Влёра")
        app.waitFor("#${ids[1]} · Текущее местоположение → Берат")
        assertEquals(2, count("Статус: new"))
    }

    @Test
    fun failedOrderKeepsDialogOpenWithError() {
        // With a token the server refuses, loading the orders fails, submitting fails, and the
        // dialog's submit button remains on screen.
        prefs.edit().putString("role", "client").putString("api_token", "revoked").commit()
        val app = launch()
        app.waitFor("Не удалось загрузить заказы: unauthorized")
        app.tap("Трезвый водитель")
        app.type("Контакт", "@traveller")
        app.tap("Заказать трезвого водителя")
        app.waitFor("Не удалось отправить заказ: unauthorized")
        assertEquals(1, count("Заказать трезвого водителя"))
    }

    @Test
    fun chatListsSentMessagesInOrder() {
        val app = signIn("client")
        val id = app.soberOrder("Дуррес").getLong("id")
        app.tap("Чат по заказу #$id")
        // The empty message is sent first, yet the server holds only 2 messages, so blank text is
        // not sent.
        for (text in listOf("", "Я у входа", "Синяя куртка")) {
            app.type("Сообщение", text)
            app.tap("Отправить")
            app.settle()
        }
        assertEquals(2, server("orders/$id/messages").getJSONArray("messages").length())
        val shown = rule.onAllNodes(hasText("Я у входа") or hasText("Синяя куртка")).fetchSemanticsNodes()
        // The on-screen order is checked by the tops of the two messages' bounds: the first one
        // sent sits higher.
        assertTrue(shown.size == 2 && shown[0].boundsInRoot.top < shown[1].boundsInRoot.top)
    }

    @Test
    fun sendLocationAsksPermissionThenSendsMapsLink() {
        val app = signIn("client")
        // The permission dialogs as the system shows them: notifications refused at start, then the location granted.
        fun answer(granted: Boolean): String {
            val request = shadowOf(app.activity).lastRequestedPermission
            shadowOf(app.activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
            return request.requestedPermissions.single()
        }
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, answer(false))
        app.tap("Чат по заказу #${app.soberOrder("Дуррес").getLong("id")}")
        app.tap("Отправить локацию")
        // The location is set after the tap but before the grant, so the app must read it only
        // once permission is given.
        setLocation(41.3275, 19.8189)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, answer(true))
        app.settle()
        // The coordinates are written with six decimals in a Google Maps query link.
        app.waitFor("Моя локация: https://maps.google.com/?q=41.327500,19.818900")
    }

    @Test
    fun driverCabinetLoadsWebUrlAndServesFileChooser() {
        val app = signIn("driver")
        // The driver cabinet's WebView loads the web_url that sign-in saved.
        assertEquals(prefs.getString("web_url", ""), shadowOf(app.webView()).lastLoadedUrl)
        assertEquals(listOf(Uri.parse("content://media/photo.jpg")), app.chooseFile("content://media/photo.jpg"))
        // Cancelling the picker hands the page null rather than an empty list.
        assertNull(app.chooseFile(null))
    }

    @Test
    fun adminCabinetSwitchesToDriverPages() {
        val app = signIn("admin")
        assertEquals(prefs.getString("web_url", ""), shadowOf(app.webView()).lastLoadedUrl)
        app.tap("Водитель")
        app.settle()
        // Switching to the driver pages loads driver_web_url in the same WebView.
        assertEquals(prefs.getString("driver_web_url", ""), shadowOf(app.webView()).lastLoadedUrl)
    }
}

/** The README's start command: MainActivity under Robolectric against the stand-in server (see the README). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun run() {
        // The "location" property is "lat,lng", for example "41.3275,19.8189".
        System.getProperty("location")?.split(",")?.let { setLocation(it[0].toDouble(), it[1].toDouble()) }
        val app = AppUnderTest(rule, System.getProperty("link"))
        app.printScreen("start")
        // Steps are separated by ";" and written "kind:argument", for example "type:Куда=Дуррес"
        // or "pick:20.12.2026 18:30". A step with no colon uses the whole step as both kind and
        // argument. An empty "upload:" means the picker is cancelled.
        for (step in System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            val argument = step.substringAfter(":")
            when (step.substringBefore(":")) {
                "tap" -> app.tap(argument)
                "type" -> app.type(argument.substringBefore("="), argument.substringAfter("="))
                "pick" -> app.pickDateTime(argument.substringBefore(" "), argument.substringAfter(" "))
                "upload" -> println("page received: " + app.chooseFile(argument.ifBlank { null }))
                "rotate" -> app.controller.recreate()
                else -> error("unknown step: $step")
            }
            app.settle()
            app.printScreen(step)
        }
        // NATIVE graphics mode lets the decor view really draw into the bitmap, which is written
        // as a PNG to target/screen.png.
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

val context: Context get() = ApplicationProvider.getApplicationContext()

/**
 * Grants the fine-location permission, enables GPS and sets its last known fix, so the app reads
 * these coordinates from LocationManager.
 */
fun setLocation(lat: Double, lng: Double) {
    shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val manager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    manager.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
    })
}

/** A GET on the stand-in: (status, redirect or body). */
fun standIn(url: String, apiToken: String = ""): Pair<Int, String> {
    val connection = URL(url).openConnection() as HttpURLConnection
    // Redirects are not followed, so a 302's Location header is returned instead of the target
    // page.
    connection.instanceFollowRedirects = false
    connection.setRequestProperty("Authorization", "Bearer $apiToken")
    val code = connection.responseCode
    // errorStream is non-null for error statuses, where reading inputStream would throw, so the
    // body of a 401 is still returned.
    return code to (connection.getHeaderField("Location") ?: (connection.errorStream ?: connection.inputStream).bufferedReader().readText())
}

/** MainActivity, launched with an optional deep link, used as a user would. */
class AppUnderTest(val rule: ComposeTestRule, link: String? = null) {
    val controller = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, link?.let { Uri.parse(if (it.startsWith(apiBaseUrl)) standIn(it).second else it) })
            .setClass(context, MainActivity::class.java)
    ).setup()
    val activity: MainActivity get() = controller.get()

    init {
        settle()
    }

    /** Lets the UI and its requests finish; a stand-in page that the app opened is loaded and its redirect handed back. */
    fun settle() {
        // Twelve rounds of idling with 50 ms sleeps, about 600 ms at least, leave time for
        // background requests between Compose idle checks.
        repeat(12) {
            rule.waitForIdle()
            Thread.sleep(50)
        }
        // Taking the next started activity consumes it, and only view intents for server pages are
        // followed.
        val page = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString ?: return
        if (!page.startsWith(apiBaseUrl)) return
        val (code, location) = standIn(page)
        println("browser: $page -> $code $location")
        if (location.startsWith("jaldanex://")) {
            controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(location)))
            // Recursion follows a chain of pages until one no longer redirects into the app.
            settle()
        }
    }

    /**
     * Throws a timeout once 10 s pass with no node holding the text.
     */
    fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

    fun tap(text: String) {
        val node = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst()
        // Scrolling fails for nodes outside a scrollable container, so its failure is ignored and
        // the click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    fun type(label: String, value: String) {
        val node = rule.onAllNodes(hasText(label) and hasSetTextAction()).onFirst()
        runCatching { node.performScrollTo() }
        // Clearing first makes typing replace the field's text instead of appending to it.
        node.performTextClearance()
        node.performTextInput(value)
    }

    fun pickDateTime(date: String, time: String) {
        // The date is dd.MM.yyyy, and the picker's months are zero-based, so "20.12.2026" becomes
        // updateDate(2026, 11, 20).
        val (day, month, year) = date.split(".").map { it.toInt() }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(year, month - 1, day) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The looper runs after the date is confirmed, because the app opens the time picker only
        // then.
        shadowOf(Looper.getMainLooper()).idle()
        val (hour, minute) = time.split(":").map { it.toInt() }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(hour, minute) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Searches the view tree depth-first and returns the first WebView, or null.
     */
    fun webView(view: View = activity.window.decorView): WebView? =
        view as? WebView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { webView(group.getChildAt(it)) } }

    /** A page asks for a file and the picker answers [uri] (null: cancelled); returns what the page got. */
    fun chooseFile(uri: String?): List<Uri>? {
        // Starts as an empty list, so a callback that never fires can be told apart from a cancel,
        // which gives null.
        var received: List<Uri>? = emptyList()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val webView = webView()!!
        // The app's own WebChromeClient gets the request, and the page's callback stores what it
        // receives.
        shadowOf(webView).webChromeClient.onShowFileChooser(webView, { received = it?.toList() }, params)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        println("picker: ${picker.action} ${picker.type}")
        // The picker intent the app started is answered with cancel when uri is null, otherwise
        // with OK and the uri as its data.
        shadowOf(activity).receiveResult(picker, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri?.let(Uri::parse)))
        return received
    }

    fun printScreen(title: String) {
        println("== $title")
        // Editable text is matched as well so typed field contents are printed in brackets; the
        // unmerged tree prints each text node separately.
        val hasText = SemanticsMatcher("has text") { SemanticsProperties.Text in it.config || SemanticsProperties.EditableText in it.config }
        rule.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes().forEach { node ->
            println("  " + (node.config.getOrNull(SemanticsProperties.EditableText)?.let { "[$it]" } ?: node.config[SemanticsProperties.Text].joinToString(" ")))
        }
        webView()?.let { println("  WebView: " + shadowOf(it).lastLoadedUrl) }
    }
}
