/*
 * Talks to the JSON server over HttpURLConnection. Every call goes through callApi, which runs on
 * Dispatchers.IO, adds the session's bearer token, and either returns the parsed object or throws.
 * The public functions build paths and JSON bodies and use mapObjects to turn response arrays into
 * OrderItem and ChatMessage lists; callers catch failures themselves.
 */
package com.jaldanex.albania

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The server's address; the JVM system property jaldanex.api replaces it (runs and tests point it at the stand-in). */
val apiBaseUrl: String = System.getProperty("jaldanex.api") ?: "https://rideservice.example/blablabot/app"

// A blocking call with the session's api token; a status other than 2xx throws with the server's error text.
private suspend fun callApi(session: AppSession, method: String, path: String, body: JSONObject? = null): JSONObject =
    withContext(Dispatchers.IO) {
        // The URL is joined as text, so the path and its query must already be encoded, as
        // loadRouteEstimate does with urlEncoded. Connecting and reading each give up after 15 s.
        val connection = (URL("$apiBaseUrl/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Authorization", "Bearer ${session.apiToken}")
            connectTimeout = 15000
            readTimeout = 15000
        }
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // String.toByteArray() encodes UTF-8 by default, matching the charset named in
            // Content-Type.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            val error = connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
            // When the error body is JSON with an "error" field, that text becomes the message. A
            // missing error stream reads as "" and fails to parse, so a bare 404 throws "HTTP
            // 404".
            throw IOException(runCatching { JSONObject(error).getString("error") }.getOrDefault("HTTP $code"))
        }
        // A success body that isn't a JSON object throws JSONException rather than IOException.
        JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
    }

private fun String.urlEncoded(): String = URLEncoder.encode(this, "UTF-8")

/**
 * Keeps the array's order and throws if an element isn't an object.
 */
private inline fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
    (0 until length()).map { transform(getJSONObject(it)) }

/** Sends a new order and returns its id. */
suspend fun createTransferOrder(
    session: AppSession,
    from: String,
    to: String,
    date: String,
    time: String,
    passengers: String,
    phone: String,
    contactMethod: String,
    baggage: String,
    comment: String,
    paymentMethod: String,
    carCategory: String,
    price: Double,
    distanceKm: Double?,
    pickupLat: Double?,
    pickupLng: Double?,
    referralCode: String,
    rentalHours: Int? = null
): String {
    // org.json removes a key when put gets null, so distanceKm, the pickup coordinates and
    // rentalHours are left out of the body when they are null.
    val order = JSONObject()
        .put("from", from).put("to", to).put("date", date).put("time", time)
        .put("passengers", passengers).put("phone", phone).put("contact_method", contactMethod)
        .put("baggage", baggage).put("comment", comment).put("payment_method", paymentMethod)
        .put("car_category", carCategory).put("price", price).put("distance_km", distanceKm)
        .put("pickup_lat", pickupLat).put("pickup_lng", pickupLng).put("referral_code", referralCode)
        .put("rental_hours", rentalHours)
    // toString() accepts the id whether the server sends it as a number or a string; a missing id
    // throws.
    return callApi(session, "POST", "api/orders", order).get("id").toString()
}

suspend fun loadClientOrders(session: AppSession): List<OrderItem> =
    callApi(session, "GET", "api/orders").getJSONArray("orders").mapObjects {
        // Only id is required. Other text fields default to "", passengers to 1 and driver_id to
        // 0, and price stays a string.
        OrderItem(
            it.getLong("id"), it.optString("status"), it.optString("from"), it.optString("to"), it.optString("date"),
            it.optString("time"), it.optInt("passengers", 1), it.optString("price"), it.optLong("driver_id"),
            it.optString("referral_source"), it.optString("contact_telegram"), it.optString("contact_phone"),
            it.optString("driver_name"), it.optString("driver_telegram"), it.optString("driver_whatsapp")
        )
    }

suspend fun loadRouteEstimate(session: AppSession, from: String, to: String, carCategory: String): RouteEstimate {
    val json = callApi(session, "GET", "api/route-estimate?from=${from.urlEncoded()}&to=${to.urlEncoded()}&category=${carCategory.urlEncoded()}")
    // Both fields are required. A missing one throws, and ClientHome then falls back to null and
    // its local estimate.
    return RouteEstimate(json.getDouble("distance_km"), json.getDouble("price"))
}

/** Sends a chat message and returns the status line to show. */
suspend fun sendChatMessage(session: AppSession, orderId: Long, text: String): String {
    callApi(session, "POST", "api/orders/$orderId/messages", JSONObject().put("text", text))
    return "Сообщение отправлено"
}

suspend fun loadChatMessages(session: AppSession, orderId: Long): List<ChatMessage> =
    callApi(session, "GET", "api/orders/$orderId/messages").getJSONArray("messages").mapObjects {
        ChatMessage(it.getLong("id"), it.optString("sender"), it.optString("text"), it.optString("time"))
    }

/** Gets this install's push token and hands it to the server, for a signed-in session only. */
fun requestAndRegisterPushToken(context: Context, session: AppSession) {
    // Nothing is sent without a role and an api token, since callApi would otherwise send an empty
    // bearer token.
    if (session.role.isBlank() || session.apiToken.isBlank()) return
    FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
        CoroutineScope(Dispatchers.IO).launch {
            // The token arrives on a listener, so the call runs in a new IO scope tied to no
            // screen, and a failed registration is swallowed.
            runCatching { callApi(session, "POST", "api/push-token", JSONObject().put("token", token)) }
        }
    }
}
