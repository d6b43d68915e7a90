/*
 * Builds the client's order form as one scrollable column: route fields, date and time, a price
 * summary, passengers, baggage, contact, car class, payment, comment, and the submit and cancel
 * buttons. Every value and change callback comes from the caller, and the class keeps no state of
 * its own apart from the scroll position. Each edit goes out through a callback and reaches the
 * form again as a new constructor value. The price summary depends on priceLoading, routeEstimate
 * and the route fields. The loading flag disables both buttons while an order is being sent.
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

/** Scrollable content of the client order form card. */
class ClientOrderFormDialogContent(
    private val from: String,
    private val onFromChange: (String) -> Unit,
    private val to: String,
    private val onToChange: (String) -> Unit,
    private val date: String,
    private val time: String,
    private val onDateTimeClick: () -> Unit,
    private val passengers: String,
    private val onPassengersChange: (String) -> Unit,
    private val baggage: String,
    private val onBaggageChange: (String) -> Unit,
    private val phone: String,
    private val contactMethod: String,
    private val contactError: String,
    private val onPhoneChange: (String) -> Unit,
    private val onContactMethodChange: (String) -> Unit,
    private val carCategory: String,
    private val onCategoryChange: (String) -> Unit,
    private val paymentMethod: String,
    private val onPaymentChange: (String) -> Unit,
    private val comment: String,
    private val onCommentChange: (String) -> Unit,
    private val loading: Boolean,
    private val onSubmit: () -> Unit,
    private val onDismiss: () -> Unit,
    private val priceLoading: Boolean,
    private val routeEstimate: RouteEstimate?,
) {

    /**
     * Declared as an extension on ColumnScope, so it must be called from inside a Column's
     * content; it adds one inner padded, scrolling Column there.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // Remembered so the scroll position survives recompositions caused by each keystroke.
        val scrollState = rememberScrollState()
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp).verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Оформить заказ", color = Color(0xFF0F172A), fontSize = 24.sp, fontWeight = FontWeight.Black)
            CompactInput("Откуда", from, onFromChange)
            CompactInput("Куда", to, onToChange)
            // Shows date and time joined by a comma and a space; this row isn't typed into, and
            // tapping it only calls onDateTimeClick.
            ClientRouteStatic("Когда", "$date, $time", "⌄", onClick = onDateTimeClick)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF1F7FF), RoundedCornerShape(16.dp))
                    .padding(14.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                        Text("Сумма поездки", color = Color(0xFF65758B), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        Text(
                            when {
                                priceLoading -> "Считаем..."
                                routeEstimate != null -> "от €${formatMoney(routeEstimate.price)}"
                                from.isNotBlank() && to.isNotBlank() -> "от €${formatMoney(estimateClientOrderPrice(from, to, carCategory))}"
                                else -> "укажите маршрут"
                            },
                            color = Color(0xFF0756E8),
                            fontSize = if (priceLoading) 22.sp else 26.sp,
                            fontWeight = FontWeight.Black,
                        )
                        // The distance line appears only with a routeEstimate, so a price from the
                        // local estimate is shown without any distance.
                        if (routeEstimate != null) {
                            Text(
                                "~${formatDistance(routeEstimate.distanceKm)} км",
                                color = Color(0xFF65758B),
                                fontSize = 13.sp,
                            )
                        }
                        // This label depends only on loading and the route fields, not on which
                        // branch above produced the price, so it also appears beside a locally
                        // estimated price.
                        if (!priceLoading && from.isNotBlank() && to.isNotBlank()) {
                            Text("со скидкой", color = Color(0xFF0D7A5B), fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                    // The text column before this has weight 1f and takes the remaining width,
                    // which keeps the category label at the right edge.
                    Text(categoryLabel(carCategory), color = Color(0xFF0F172A), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // KeyboardType.Number only changes the on-screen keyboard; the value stays a String
            // and is not filtered here.
            CompactInput("Пассажиры", passengers, onPassengersChange, keyboardType = KeyboardType.Number)
            CompactInput("Багаж", baggage, onBaggageChange)
            ContactInput(phone, contactMethod, contactError, onPhoneChange, onContactMethodChange)
            // The option keys are what onCategoryChange sends back as carCategory, which also
            // feeds categoryLabel and estimateClientOrderPrice above, so changing a key affects
            // the price summary too.
            SegmentedChoice(
                label = "Класс авто",
                value = carCategory,
                options = listOf("economy" to "Эконом", "premium" to "Премиум", "vip" to "VIP"),
                onChange = onCategoryChange,
            )
            SegmentedChoice("Оплата", paymentMethod, listOf("cash" to "Наличные", "usdt_trc20" to "USDT"), onPaymentChange)
            CompactInput("Комментарий", comment, onCommentChange, minHeight = 84.dp)
            // Disabled while loading so onSubmit can't fire again while a send is still in
            // progress.
            Button(
                onClick = onSubmit,
                enabled = !loading,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0756E8)),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text(if (loading) "Отправляем..." else "Отправить заказ")
            }
            // Cancel is also blocked while loading, so the form can't be dismissed in the middle
            // of a send.
            TextButton(onClick = onDismiss, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                Text("Отмена", color = Color(0xFF7A7A7A))
            }
        }
    }
}
