/*
 * Hosts the Compose UI and keeps the signed-in session, restoring it from private shared
 * preferences at startup and replacing it when a sign-in token arrives by deep link. Google
 * sign-in takes two steps: startGoogleLogin opens the browser, and the callback intent reaches
 * handleIncomingIntent through onCreate or onNewIntent, which passes the token to
 * consumeGoogleToken for an HTTP exchange off the main thread. The session and status values are
 * Compose state, so writes from these methods recompose the UI given to setContent. It also serves
 * WebView file uploads: openFileChooser stores the pending callback, and the result launcher
 * answers it exactly once.
 */
package com.jaldanex.albania

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

class MainActivity : ComponentActivity() {
    /**
     * Starts as a default AppSession, the same value logout restores.
     */
    private val session = mutableStateOf(AppSession())
    /**
     * Null means no message; logout resets it to null.
     */
    private val status = mutableStateOf<String?>(null)
    /**
     * Holds at most one WebView upload callback still awaiting a result; it is cleared before each
     * delivery so one callback is never answered twice.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    /**
     * The permission result is ignored; launchers are fields because they must be registered
     * before the activity is started.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = filePathCallback ?: return@registerForActivityResult
            filePathCallback = null

            // Multiple selections arrive as clip data, a single one as the intent data.
            val uris: Array<Uri>? = if (result.resultCode == Activity.RESULT_OK) {
                val clipData = result.data?.clipData
                if (clipData != null) {
                    Array(clipData.itemCount) { clipData.getItemAt(it).uri }
                } else {
                    result.data?.data?.let { arrayOf(it) }
                }
            } else {
                // A cancelled or failed chooser reports null as the result to the WebView.
                null
            }
            callback.onReceiveValue(uris)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.WHITE
        // The session is restored before push registration, so requestAndRegisterPushToken gets
        // the stored session and not the empty default.
        loadSession()
        requestNotificationPermissionIfNeeded()
        requestAndRegisterPushToken(this, session.value)
        // On recreation the launching intent was already handled, so a sign-in token or referral
        // is applied only on first creation, not again after rotation.
        if (savedInstanceState == null) handleIncomingIntent(intent)
        setContent {
            AlgoNativeApp(
                session.value,
                status.value,
                ::startGoogleLogin,
                ::logout,
                { status.value = it }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return the newest deep link.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    // Deep links: the Google sign-in callback or a referral code.
    private fun handleIncomingIntent(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "jaldanex" && data.host == "google-auth") {
            // A missing token becomes empty and is ignored; the early return keeps a sign-in
            // callback from being read as a referral.
            val token = data.getQueryParameter("token").orEmpty()
            if (token.isNotBlank()) consumeGoogleToken(token)
            return
        }

        val referralCode = when {
            data.scheme == "jaldanex" && data.host == "ref" -> data.getQueryParameter("code")
            // Web links on this path carry the code in "ref" rather than "code".
            data.host == "rideservice.example" && data.path?.startsWith("/blablabot/app") == true -> data.getQueryParameter("ref")
            else -> null
        }?.normalizeReferralCode()

        if (!referralCode.isNullOrBlank()) {
            saveReferralCode(applicationContext, referralCode)
            status.value = "Реферальный код применен: $referralCode"
        }
    }

    private fun startGoogleLogin(role: String) {
        // The server expects "auto" for the client role.
        val roleForServer = if (role == "client") "auto" else role
        // For example, role "client" produces role=auto in the URL, while "driver" is sent
        // unchanged.
        val url = "$apiBaseUrl/android-login/google?android=1&role=$roleForServer&lang=ru"
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    private fun consumeGoogleToken(token: String) {
        status.value = "Подтверждаем вход..."
        // Any exception thrown here, whether network, HTTP error stream or malformed JSON, is
        // captured by runCatching and ends in the failure message.
        CoroutineScope(Dispatchers.IO).launch {
            val result = runCatching {
                val url = URL("$apiBaseUrl/android-login/google/consume?android=1&token=${URLEncoder.encode(token, "UTF-8")}")
                val connection = (url.openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    setRequestProperty("Accept", "application/json")
                    connectTimeout = 15000
                    readTimeout = 15000
                }
                val text = connection.inputStream.bufferedReader().use { it.readText() }
                parseSession(JSONObject(text))
            }
            // State and preferences are written only after switching back to the main thread.
            withContext(Dispatchers.Main) {
                result.onSuccess {
                    session.value = it
                    saveSession(it)
                    status.value = "Вход выполнен"
                }.onFailure {
                    status.value = "Не удалось войти через Google"
                }
            }
        }
    }

    /**
     * Chooses the nested object by role: "driver", "admin", and anything else as a client.
     * getString, getJSONObject and getLong throw on missing keys and so fail the sign-in, while
     * optional fields fall back to defaults; api_token is read from the top level.
     */
    private fun parseSession(json: JSONObject): AppSession {
        val role = json.getString("role")
        return if (role == "driver") {
            val driver = json.getJSONObject("driver")
            AppSession(
                role = "driver",
                id = driver.getLong("id"),
                name = driver.optString("name", "Водитель"),
                email = driver.optString("email", ""),
                city = driver.optString("city", ""),
                webUrl = driver.optString("web_url", ""),
                apiToken = json.optString("api_token", "")
            )
        } else if (role == "admin") {
            val admin = json.getJSONObject("admin")
            AppSession(
                role = "admin",
                id = admin.optLong("id", 1),
                name = admin.optString("name", "Админ"),
                driverId = admin.optLong("driver_id", 0),
                webUrl = admin.optString("web_url", ""),
                driverWebUrl = admin.optString("driver_web_url", ""),
                apiToken = json.optString("api_token", "")
            )
        } else {
            val user = json.getJSONObject("user")
            AppSession(
                role = "client",
                id = user.getLong("id"),
                name = user.optString("name", "Клиент"),
                email = user.optString("email", ""),
                apiToken = json.optString("api_token", "")
            )
        }
    }

    private fun loadSession() {
        val prefs = getSharedPreferences("algo_session", MODE_PRIVATE)
        // With no stored role the user never signed in, and the default session stays.
        val role = prefs.getString("role", null) ?: return
        val apiToken = prefs.getString("api_token", "").orEmpty()
        // A record without a token is wiped entirely, so a partial session is never restored.
        if (apiToken.isBlank()) {
            prefs.edit().clear().apply()
            return
        }
        session.value = AppSession(
            role = role,
            id = prefs.getLong("id", 0L),
            name = prefs.getString("name", "").orEmpty(),
            email = prefs.getString("email", "").orEmpty(),
            city = prefs.getString("city", "").orEmpty(),
            driverId = prefs.getLong("driver_id", 0L),
            webUrl = prefs.getString("web_url", "").orEmpty(),
            driverWebUrl = prefs.getString("driver_web_url", "").orEmpty(),
            apiToken = apiToken
        )
    }

    private fun saveSession(value: AppSession) {
        getSharedPreferences("algo_session", MODE_PRIVATE).edit()
            .putString("role", value.role)
            .putLong("id", value.id)
            .putString("name", value.name)
            .putString("email", value.email)
            .putString("city", value.city)
            .putLong("driver_id", value.driverId)
            .putString("web_url", value.webUrl)
            .putString("driver_web_url", value.driverWebUrl)
            .putString("api_token", value.apiToken)
            .apply()
        // After persisting, the push token is registered again with the new session.
        requestAndRegisterPushToken(this, value)
    }

    private fun logout() {
        // Clearing removes every key, including the role, so the next loadSession returns early
        // with the default session.
        getSharedPreferences("algo_session", MODE_PRIVATE).edit().clear().apply()
        session.value = AppSession()
        status.value = null
    }

    private fun requestNotificationPermissionIfNeeded() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    fun openFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        // A chooser still pending is answered with null first, so the earlier WebView request
        // finishes before its callback is replaced.
        filePathCallback?.onReceiveValue(null)
        filePathCallback = callback
        // If building or launching the intent throws, the callback is cleared and answered with
        // null, and false is returned.
        return runCatching {
            fileChooserLauncher.launch(params.createIntent())
            true
        }.getOrElse {
            filePathCallback = null
            callback.onReceiveValue(null)
            false
        }
    }
}
