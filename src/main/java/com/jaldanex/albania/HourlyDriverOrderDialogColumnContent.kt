/*
 * Renders the body of the hourly car-with-driver order dialog: a price summary, the order fields,
 * payment choice and the submit and dismiss buttons. It holds no state of its own, so every field
 * shows a value passed in and every edit goes back through its callback, leaving the caller to
 * store and check the data. The summary uses the already cleaned numbers cleanHours, hourlyRate
 * and cleanPassengers, not the raw hours and passengers text. While loading is true, both buttons
 * are disabled.
 */
package com.jaldanex.albania

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card content of the hourly "car with driver" order dialog.
@Composable
internal fun ColumnScope.HourlyDriverOrderDialogColumnContent(
    from: String,
    onFromChange: (String) -> Unit,
    date: String,
    time: String,
    onDateTimeClick: () -> Unit,
    hours: String,
    onHoursChange: (String) -> Unit,
    passengers: String,
    onPassengersChange: (String) -> Unit,
    phone: String,
    contactMethod: String,
    contactError: String,
    onPhoneChange: (String) -> Unit,
    onContactMethodChange: (String) -> Unit,
    paymentMethod: String,
    onPaymentChange: (String) -> Unit,
    comment: String,
    onCommentChange: (String) -> Unit,
    loading: Boolean,
    onSubmit: () -> Unit,
    onDismiss: () -> Unit,
    cleanHours: Int,
    hourlyRate: Double,
    cleanPassengers: Int,
) {
    // Vertical scrolling keeps the lower fields and buttons reachable when the dialog is taller
    // than the space available.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Авто с водителем", color = Color(0xFF0F172A), fontSize = 24.sp, fontWeight = FontWeight.Black)
        Box(modifier = Modifier.fillMaxWidth().background(Color(0xFFEAF8F2), RoundedCornerShape(16.dp)).padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Тариф", color = Color(0xFF65758B), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    // With cleanHours 3, hourlyRate 25.0 and cleanPassengers 2, this reads "3 ч ×
                    // €25 (2 пасс.)"; toInt drops any fraction, so a rate of 12.5 shows as 12
                    // here.
                    Text("$cleanHours ч × €${hourlyRate.toInt()} ($cleanPassengers пасс.)", color = Color(0xFF0D7A5B), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                }
                // The total is only hours times rate, and passenger count does not change it; for
                // 3 hours at 12.5 the value given to formatMoney is 37.5.
                Text("€${formatMoney(cleanHours * hourlyRate)}", color = Color(0xFF0D7A5B), fontSize = 26.sp, fontWeight = FontWeight.Black)
            }
        }
        CompactInput("Где подать авто", from, onFromChange)
        // Date and time are joined as "date, time", and onDateTimeClick is handed to
        // ClientRouteStatic rather than any text-edit callback.
        ClientRouteStatic("Когда", "$date, $time", "⌄", onDateTimeClick)
        // The summary is computed from cleanHours and cleanPassengers supplied by the caller, not
        // by parsing this field or the next one here.
        CompactInput("Сколько часов", hours, onHoursChange, keyboardType = KeyboardType.Number)
        CompactInput("Пассажиры", passengers, onPassengersChange, keyboardType = KeyboardType.Number)
        ContactInput(
            phone = phone,
            contactMethod = contactMethod,
            error = contactError,
            onPhoneChange = onPhoneChange,
            onContactMethodChange = onContactMethodChange,
        )
        // Options are given as key-to-label pairs, with cash and usdt_trc20 as the keys.
        SegmentedChoice("Оплата", paymentMethod, listOf("cash" to "Наличные", "usdt_trc20" to "USDT"), onPaymentChange)
        CompactInput("Комментарий", comment, onCommentChange, minHeight = 84.dp)
        // Disabling the button while loading blocks a second submit during a running request.
        Button(
            onClick = onSubmit,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = !loading,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0D9F72)),
        ) { SubmitButtonContent(loading) }
        // Dismiss is disabled too while loading, so the dialog cannot be closed in the middle of a
        // submit.
        TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth(), enabled = !loading) { DismissButtonLabel() }
    }
}
