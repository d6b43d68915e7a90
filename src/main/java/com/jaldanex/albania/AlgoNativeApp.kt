/*
 * Draws the whole app in Jetpack Compose: AlgoNativeApp chooses between the sign-in buttons, the
 * client's ordering screen and a WebView cabinet by session.role, and shows messages through one
 * status line fed by the caller. ClientHome keeps every order field in remembered MutableState
 * values that its three dialogs share. Each dialog's submit hands those states to a suspend submit
 * function, which reads them when it runs and writes back loading, the open flag and the reloaded
 * orders list. Picking an order replaces the screen with ChatScreen, which loads messages through
 * Api.kt and can post the device's last known position.
 */
package com.jaldanex.albania

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** The root screen: sign-in when signed out, else a header and the role's screen. */
@Composable
fun AlgoNativeApp(
    session: AppSession,
    status: String?,
    onGoogleLogin: (String) -> Unit,
    onLogout: () -> Unit,
    onStatus: (String) -> Unit
) {
    MaterialTheme {
        Surface(Modifier.fillMaxSize(), color = Color(0xFFF6F8FB)) {
            Column(Modifier.fillMaxSize().systemBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // A blank role is the signed-out state, so only the title and the two sign-in
                // buttons are drawn, and the chosen button passes its role string to
                // onGoogleLogin.
                if (session.role.isBlank()) {
                    Text("Jaldanex", color = Color(0xFF0F172A), fontSize = 32.sp, fontWeight = FontWeight.Black)
                    Text("Трансферы и водители по Албании", color = Color(0xFF65758B), fontSize = 16.sp)
                    StatusLine(status)
                    WideButton("Войти как клиент", Color(0xFF0756E8)) { onGoogleLogin("client") }
                    WideButton("Войти как водитель", Color(0xFF0D9F72)) { onGoogleLogin("driver") }
                } else {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(session.name, color = Color(0xFF0F172A), fontSize = 20.sp, fontWeight = FontWeight.Black)
                            // Sessions without an email show the role under the name instead of an
                            // empty line.
                            Text(session.email.ifBlank { session.role }, color = Color(0xFF65758B), fontSize = 13.sp)
                        }
                        TextButton(onClick = onLogout) { Text("Выйти", color = Color(0xFFD32F2F)) }
                    }
                    StatusLine(status)
                    // Only the role "client" gets the native screen; every other non-blank role,
                    // such as "driver" or "admin", gets the web cabinet.
                    if (session.role == "client") ClientHome(session, onStatus) else CabinetWebView(session)
                }
            }
        }
    }
}

@Composable
private fun StatusLine(status: String?) {
    // Null and blank both hide the line.
    if (!status.isNullOrBlank()) Text(status, color = Color(0xFF0756E8), fontSize = 14.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun WideButton(text: String, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color),
        shape = RoundedCornerShape(14.dp),
    ) { Text(text, fontWeight = FontWeight.ExtraBold) }
}

/** The driver's or admin's web cabinet; a page's file chooser goes to MainActivity.openFileChooser. */
@Composable
private fun CabinetWebView(session: AppSession) {
    // The cast throws unless the composable is hosted by MainActivity, which supplies
    // openFileChooser.
    val activity = LocalContext.current as MainActivity
    // Keyed on session, so a new session resets the page to its webUrl, while the toggle below
    // changes it only within one session.
    var url by remember(session) { mutableStateOf(session.webUrl) }
    // The toggle appears only for admins who also have a driver cabinet. Picking a side changes
    // url, which the update block then loads.
    if (session.role == "admin" && session.driverWebUrl.isNotBlank()) {
        SegmentedChoice("Кабинет", url, listOf(session.webUrl to "Админ", session.driverWebUrl to "Водитель")) { url = it }
    }
    // factory builds the WebView once. update runs on every recomposition but loads only when the
    // view's current URL differs from url, so recompositions don't reload the page.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                // Cabinet pages get JavaScript and DOM storage. The plain WebViewClient keeps link
                // navigation inside this view instead of handing it to a browser.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = WebViewClient()
                webChromeClient = object : WebChromeClient() {
                    // Under the WebChromeClient contract, the returned Boolean tells the page
                    // whether filePathCallback will be called, so the activity's answer decides
                    // that.
                    override fun onShowFileChooser(
                        webView: WebView,
                        filePathCallback: ValueCallback<Array<Uri>>,
                        fileChooserParams: FileChooserParams
                    ): Boolean = activity.openFileChooser(filePathCallback, fileChooserParams)
                }
            }
        },
        update = { if (it.url != url) it.loadUrl(url) },
        modifier = Modifier.fillMaxSize(),
    )
}

// The inputs of the order dialogs, in their colours and rounded shapes.
@Composable
fun CompactInput(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    minHeight: Dp = 56.dp,
) {
    // minHeight is only a lower bound, so the field can still grow with its text; the width always
    // fills the parent.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = Color(0xFF0756E8), unfocusedBorderColor = Color(0xFFD5DDE8)),
        modifier = Modifier.fillMaxWidth().heightIn(min = minHeight),
    )
}

@Composable
fun ClientRouteStatic(label: String, value: String, trailing: String, onClick: () -> Unit) {
    // The background is drawn before clickable and padding, so the whole rounded box, padding
    // included, reacts to a tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFFF4F6FA), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the texts all the width left over by the trailing symbol, which keeps
        // that symbol at the right edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = Color(0xFF65758B), fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(value, color = Color(0xFF0F172A), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Text(trailing, color = Color(0xFF65758B), fontSize = 18.sp)
    }
}

@Composable
fun ContactInput(
    phone: String,
    contactMethod: String,
    error: String,
    onPhoneChange: (String) -> Unit,
    onContactMethodChange: (String) -> Unit,
) {
    // The three keys are the values stored in contactMethod and sent to the server as
    // contact_method.
    SegmentedChoice("Связь", contactMethod, listOf("telegram" to "Telegram", "whatsapp" to "WhatsApp", "phone" to "Звонок"), onContactMethodChange)
    // Only "telegram" keeps the text keyboard; any other method, including an unknown one, gets
    // the phone keypad.
    CompactInput("Контакт", phone, onPhoneChange, keyboardType = if (contactMethod == "telegram") KeyboardType.Text else KeyboardType.Phone)
    if (error.isNotBlank()) Text(error, color = Color(0xFFD32F2F), fontSize = 13.sp, fontWeight = FontWeight.Bold)
}

/** Options are (value passed to onChange, label). */
@Composable
fun SegmentedChoice(label: String, value: String, options: List<Pair<String, String>>, onChange: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Color(0xFF65758B), fontSize = 13.sp, fontWeight = FontWeight.Bold)
        Row(
            modifier = Modifier.fillMaxWidth().background(Color(0xFFF4F6FA), RoundedCornerShape(14.dp)).padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Every option gets weight 1, so all segments share the width equally. A value that
            // matches no key leaves none highlighted.
            options.forEach { (key, title) ->
                val selected = key == value
                // maxLines = 1 keeps a long title from making one segment taller than the rest.
                // The background comes before padding, so the highlight covers the whole padded
                // cell.
                Text(
                    title,
                    color = if (selected) Color.White else Color(0xFF0F172A),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier
                        .weight(1f)
                        .background(if (selected) Color(0xFF0756E8) else Color.Transparent, RoundedCornerShape(12.dp))
                        .clickable { onChange(key) }
                        .padding(vertical = 10.dp)
                        .wrapContentWidth(Alignment.CenterHorizontally),
                )
            }
        }
    }
}

@Composable
fun SubmitButtonContent(loading: Boolean) {
    // While loading, an 18 dp white spinner takes the place of the label.
    if (loading) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text("Заказать авто", fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
fun DismissButtonLabel() {
    Text("Отмена", color = Color(0xFF7A7A7A))
}

fun hasLocationPermission(context: Context) =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

/** The last known device position, or null without the location permission or a known position. */
fun lastKnownLocation(context: Context): Location? {
    // Checking first avoids calling getLastKnownLocation without the fine-location permission,
    // which LocationManager rejects with a SecurityException.
    if (!hasLocationPermission(context)) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    // Only enabled providers are asked, in the order getProviders returns them, and the first one
    // with a cached fix wins. No fresh fix is requested, so the position can be old.
    return manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
}

/** The signed-in client's screen: the three order dialogs, the orders list and an order's chat. */
@Composable
fun ClientHome(session: AppSession, onStatus: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All order fields live here and are shared by the three dialogs, so moving from one dialog to
    // another keeps what was typed in from, date, phone and the rest.
    val from = remember { mutableStateOf("") }
    val to = remember { mutableStateOf("") }
    // Date and time start at the moment of first composition, in the same dd.MM.yyyy and HH:mm
    // shapes that the pickers write.
    val date = remember { mutableStateOf(SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date())) }
    val time = remember { mutableStateOf(SimpleDateFormat("HH:mm", Locale.US).format(Date())) }
    val passengers = remember { mutableStateOf("1") }
    val baggage = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val contactMethod = remember { mutableStateOf("telegram") }
    val contactError = remember { mutableStateOf("") }
    val comment = remember { mutableStateOf("") }
    val paymentMethod = remember { mutableStateOf("cash") }
    val carCategory = remember { mutableStateOf("economy") }
    val hours = remember { mutableStateOf("1") }
    // Null means no server estimate yet or a failed one. It is also cleared whenever the transfer
    // form closes or either end of the route is blank.
    val routeEstimate = remember { mutableStateOf<RouteEstimate?>(null) }
    val priceLoading = remember { mutableStateOf(false) }
    // The coordinates stay null until open() finds a known position, and they keep the last found
    // value if a later open() finds none.
    val pickupLat = remember { mutableStateOf<Double?>(null) }
    val pickupLng = remember { mutableStateOf<Double?>(null) }
    val loading = remember { mutableStateOf(false) }
    val orders = remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    val showOrderForm = remember { mutableStateOf(false) }
    val showHourlyOrderForm = remember { mutableStateOf(false) }
    val showSoberOrderForm = remember { mutableStateOf(false) }
    val chatOrder = remember { mutableStateOf<OrderItem?>(null) }

    LaunchedEffect(session) {
        // The orders reload only when the session changes. ensureActive makes a cancelled load,
        // e.g. on logout, end quietly instead of posting a status, because runCatching also
        // catches CancellationException.
        runCatching { loadClientOrders(session) }
            .onSuccess { orders.value = it }
            .onFailure { ensureActive(); onStatus("Не удалось загрузить заказы: ${it.message}") }
    }

    // The server's estimate once the typing settles; on failure the form shows its local estimate.
    LaunchedEffect(showOrderForm.value, from.value, to.value, carCategory.value) {
        if (!showOrderForm.value || from.value.isBlank() || to.value.isBlank()) {
            priceLoading.value = false
            routeEstimate.value = null
            return@LaunchedEffect
        }
        priceLoading.value = true
        // Any change to the four keys cancels this effect and starts it again. Changes less than
        // 600 ms apart therefore never reach the server; only the pause after the last change
        // sends a request.
        delay(600)
        val estimate = runCatching { loadRouteEstimate(session, from.value, to.value, carCategory.value) }
        // runCatching also swallows CancellationException, so this check stops a request cancelled
        // by newer input from overwriting the estimate with a stale or null one.
        ensureActive()
        routeEstimate.value = estimate.getOrNull()
        priceLoading.value = false
    }

    val chat = chatOrder.value
    // An open chat replaces the whole screen. The early return comes after every remember call, so
    // the form fields and orders survive the visit.
    if (chat != null) {
        ChatScreen(session, chat) { chatOrder.value = null }
        return
    }

    // Each open clears an old contact error and refreshes the pickup coordinates from the last
    // known position before showing the chosen dialog.
    fun open(form: MutableState<Boolean>) {
        contactError.value = ""
        lastKnownLocation(context)?.let {
            pickupLat.value = it.latitude
            pickupLng.value = it.longitude
        }
        form.value = true
    }

    // The date picker starts at today. Once a date is confirmed, it opens the 24-hour time picker
    // at the current time, not at the time already chosen; cancelling the date skips the time
    // step.
    val onDateTimeClick = {
        val now = Calendar.getInstance()
        DatePickerDialog(context, { _, year, month, day ->
            date.value = String.format(Locale.US, "%02d.%02d.%04d", day, month + 1, year)
            // The picker's month is 0-based, hence month + 1 above: month index 2 is written as
            // 03.
            TimePickerDialog(context, { _, hour, minute ->
                time.value = String.format(Locale.US, "%02d:%02d", hour, minute)
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)).show()
    }
    // The server's order id goes straight into the status line.
    val onOrderCreated: (String) -> Unit = { onStatus("Заказ #$it создан") }

    // A blank contact sends nothing; a failed request leaves the dialog open with the error in the status line.
    fun submit(send: suspend () -> Unit) {
        // The contact is the one field checked here. Its error shows under ContactInput and no
        // coroutine is started.
        if (phone.value.isBlank()) {
            contactError.value = "Укажите контакт"
            return
        }
        contactError.value = ""
        // loading turns on before the launch, so OrderDialog refuses dismissal from the start. On
        // success, switching it off and closing the form is left to the send block, as
        // submitHourlyTransferOrder does.
        loading.value = true
        scope.launch {
            runCatching { send() }.onFailure {
                ensureActive() // Left by a logout: nothing to report.
                loading.value = false
                onStatus("Не удалось отправить заказ: ${it.message}")
            }
        }
    }

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        WideButton("Трансфер", Color(0xFF0756E8)) { open(showOrderForm) }
        WideButton("Авто с водителем", Color(0xFF0D9F72)) { open(showHourlyOrderForm) }
        WideButton("Трезвый водитель", Color(0xFFC05621)) { open(showSoberOrderForm) }
        Text("Мои заказы", color = Color(0xFF0F172A), fontSize = 20.sp, fontWeight = FontWeight.Black)
        // Each card opens the chat for its own order. The list shows whatever the last load or
        // submit put into orders.
        orders.value.forEach { order -> OrderCard(order) { chatOrder.value = order } }
    }

    // The dialog content gets plain values and setters for display. onSubmit passes the
    // MutableState objects themselves, so the send function reads the inputs at send time and can
    // write loading, the open flag and orders back.
    if (showOrderForm.value) OrderDialog(loading, showOrderForm) {
        with(ClientOrderFormDialogContent(
            from.value, { from.value = it }, to.value, { to.value = it }, date.value, time.value, onDateTimeClick,
            passengers.value, { passengers.value = it }, baggage.value, { baggage.value = it },
            phone.value, contactMethod.value, contactError.value, { phone.value = it }, { contactMethod.value = it },
            carCategory.value, { carCategory.value = it }, paymentMethod.value, { paymentMethod.value = it },
            comment.value, { comment.value = it }, loading.value,
            onSubmit = {
                submit {
                    submitTransferOrder(
                        session, context, onOrderCreated, from, to, date, time, passengers, phone, contactMethod, baggage,
                        comment, paymentMethod, carCategory, routeEstimate, pickupLat, pickupLng, loading, showOrderForm, orders
                    )
                }
            },
            onDismiss = { showOrderForm.value = false },
            priceLoading = priceLoading.value,
            routeEstimate = routeEstimate.value,
        )) { invoke() }
    }

    if (showHourlyOrderForm.value) OrderDialog(loading, showHourlyOrderForm) {
        // The rate that submitHourlyTransferOrder's comment gives; hours and passengers are at least 1.
        val hourlyRate = 25.0
        // Parsing falls back to 1 for text that isn't a number and raises 0 or negatives to 1: " 3
        // " gives 3, "0" gives 1, "abc" gives 1.
        val cleanHours = hours.value.trim().toIntOrNull()?.coerceAtLeast(1) ?: 1
        val cleanPassengers = passengers.value.trim().toIntOrNull()?.coerceAtLeast(1) ?: 1
        HourlyDriverOrderDialogColumnContent(
            from.value, { from.value = it }, date.value, time.value, onDateTimeClick,
            hours.value, { hours.value = it }, passengers.value, { passengers.value = it },
            phone.value, contactMethod.value, contactError.value, { phone.value = it }, { contactMethod.value = it },
            paymentMethod.value, { paymentMethod.value = it }, comment.value, { comment.value = it }, loading.value,
            onSubmit = {
                submit {
                    // The Int form of the rate, 25, is passed as the label used in the order's
                    // texts, and cleanHours, not the raw field, sets the hours charged.
                    submitHourlyTransferOrder(
                        session, hourlyRate.toInt(), cleanHours, hourlyRate, context, onOrderCreated, from, date, time, passengers,
                        phone, contactMethod, comment, paymentMethod, pickupLat, pickupLng, loading, showHourlyOrderForm, orders
                    )
                }
            },
            onDismiss = { showHourlyOrderForm.value = false },
            cleanHours = cleanHours,
            hourlyRate = hourlyRate,
            cleanPassengers = cleanPassengers,
        )
    }

    if (showSoberOrderForm.value) OrderDialog(loading, showSoberOrderForm) {
        // Same pattern as the transfer dialog, without baggage, car category or route estimate.
        // The returned content is invoked with the card's ColumnScope as its receiver.
        SoberDriverOrderColumnContent(
            from.value, { from.value = it }, to.value, { to.value = it }, date.value, time.value, onDateTimeClick,
            passengers.value, { passengers.value = it },
            phone.value, contactMethod.value, contactError.value, { phone.value = it }, { contactMethod.value = it },
            paymentMethod.value, { paymentMethod.value = it }, comment.value, { comment.value = it }, loading.value,
            onSubmit = {
                submit {
                    submitSoberDriverOrder(
                        session, context, onOrderCreated, from, to, date, time, passengers, phone, contactMethod,
                        comment, paymentMethod, pickupLat, pickupLng, loading, showSoberOrderForm, orders
                    )
                }
            },
            onDismiss = { showSoberOrderForm.value = false },
        )(this)
    }
}

/** A dialog card that can't be dismissed while its order is being sent. */
@Composable
private fun OrderDialog(loading: MutableState<Boolean>, open: MutableState<Boolean>, content: @Composable ColumnScope.() -> Unit) {
    // Back presses and outside taps close the dialog only while loading is false, so an order that
    // is being sent can't be dismissed mid-request.
    Dialog(onDismissRequest = { if (!loading.value) open.value = false }) {
        Card(shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White), content = content)
    }
}

@Composable
private fun OrderCard(order: OrderItem, onChat: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(16.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // One line holds the id and route, one the date, time, passengers and the price string as
        // the server sent it, and then the status follows.
        Text("#${order.id} · ${order.from} → ${order.to}", color = Color(0xFF0F172A), fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Text("${order.date}, ${order.time} · ${order.passengers} пасс. · €${order.price}", color = Color(0xFF65758B), fontSize = 14.sp)
        Text("Статус: ${order.status}", color = Color(0xFF0D7A5B), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        if (order.driverName.isNotBlank()) {
            // Blank driver contacts are dropped before joining: a name with an empty Telegram and
            // a set WhatsApp prints as "name · WhatsApp value".
            val contacts = listOf(order.driverTelegram, order.driverWhatsapp).filter { it.isNotBlank() }
            Text("Водитель: ${(listOf(order.driverName) + contacts).joinToString(" · ")}", color = Color(0xFF0F172A), fontSize = 14.sp)
        }
        TextButton(onClick = onChat) { Text("Чат по заказу #${order.id}", color = Color(0xFF0756E8)) }
    }
}

/** An order's chat: its messages oldest first, a message field, and sending the current location. */
@Composable
fun ChatScreen(session: AppSession, order: OrderItem, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val status = remember { mutableStateOf("") }
    val locationSending = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }

    // Runs a request in the screen's scope. Any failure clears the location flag and shows its
    // message, which is why every network call here goes through it.
    fun request(block: suspend () -> Unit) = scope.launch {
        runCatching { block() }.onFailure {
            locationSending.value = false
            status.value = "Ошибка: ${it.message}"
        }
    }

    // Without a cached position nothing is sent. Otherwise the button stays disabled until
    // locationSending is cleared: here on failure, or else through the state handed to
    // chatScreenSendCurrentLocation.
    fun sendLocation() {
        val location = lastKnownLocation(context)
        if (location == null) {
            status.value = "Местоположение пока неизвестно"
            return
        }
        locationSending.value = true
        request { chatScreenSendCurrentLocation(location, session, order, status, locationSending, messages) }
    }

    // The launcher is remembered during composition, before launch can be called. A grant goes
    // straight on to sending; a refusal only shows a message.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) sendLocation() else status.value = "Нет доступа к местоположению"
    }

    // Messages load once per order id; later reloads happen after a message is sent.
    LaunchedEffect(order.id) { request { messages.value = loadChatMessages(session, order.id) } }

    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("← Назад", color = Color(0xFF0756E8)) }
            Text("Чат заказа #${order.id}", color = Color(0xFF0F172A), fontSize = 20.sp, fontWeight = FontWeight.Black)
        }
        if (status.value.isNotBlank()) Text(status.value, color = Color(0xFF0D7A5B), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        messages.value.forEach { message ->
            Column(Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(14.dp)).padding(12.dp)) {
                Text("${message.sender} · ${message.time}", color = Color(0xFF65758B), fontSize = 12.sp)
                Text(message.text, color = Color(0xFF0F172A), fontSize = 15.sp)
            }
        }
        CompactInput("Сообщение", text.value, { text.value = it })
        WideButton("Отправить", Color(0xFF0756E8)) {
            // The trimmed text is sent, and a blank one starts nothing. The field is cleared only
            // after the server accepts the message, so a failed send keeps the text for another
            // try; then the whole list is fetched again.
            val message = text.value.trim()
            if (message.isNotEmpty()) request {
                status.value = sendChatMessage(session, order.id, message)
                text.value = ""
                messages.value = loadChatMessages(session, order.id)
            }
        }
        OutlinedButton(
            onClick = {
                if (hasLocationPermission(context)) {
                    sendLocation()
                } else {
                    permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            },
            enabled = !locationSending.value,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) { Text(if (locationSending.value) "Отправляем локацию..." else "Отправить локацию") }
    }
}
