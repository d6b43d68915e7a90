/*
 * Sends an hourly car-with-driver order built from ClientHome's shared form state, then closes the
 * dialog and refreshes the orders list.
 */
package com.jaldanex.albania

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Called from ClientHome's submit, which has already set loading and catches any throw. A failure
 * before the order id returns leaves the form open for submit to report.
 */
suspend fun submitHourlyTransferOrder(
    session: AppSession,
    hourlyRateLabel: Int,
    hours: Int,
    hourlyRate: Double,
    context: Context,
    onOrderCreated: (String) -> Unit,
    from: MutableState<String>,
    date: MutableState<String>,
    time: MutableState<String>,
    passengers: MutableState<String>,
    phone: MutableState<String>,
    contactMethod: MutableState<String>,
    comment: MutableState<String>,
    paymentMethod: MutableState<String>,
    pickupLat: MutableState<Double?>,
    pickupLng: MutableState<Double?>,
    loading: MutableState<Boolean>,
    showHourlyOrderForm: MutableState<Boolean>,
    orders: MutableState<List<OrderItem>>
) {
    // Price is hours × hourlyRate, e.g. 3 × 25.0 = 75.0. hourlyRateLabel is an Int that appears
    // only in the texts, so it can differ from the rate actually charged.
    val orderId = createTransferOrder(
        session = session,
        from = from.value.ifBlank { "Текущее местоположение" },
        to = "Авто с водителем · €$hourlyRateLabel/час",
        date = date.value,
        time = time.value,
        passengers = passengers.value,
        phone = phone.value.trim(),
        contactMethod = contactMethod.value,
        baggage = "",
        comment = buildString {
            // The summary line always comes first. The client's comment follows on a new line only
            // when it is non-blank.
            append("Авто с водителем: $hours ч × €$hourlyRateLabel = €${formatMoney(hours * hourlyRate)}")
            if (comment.value.isNotBlank()) append("\n${comment.value}")
        },
        paymentMethod = paymentMethod.value,
        carCategory = "economy",
        price = hours * hourlyRate,
        distanceKm = null,
        pickupLat = pickupLat.value,
        pickupLng = pickupLng.value,
        referralCode = currentReferralCode(context),
        rentalHours = hours
    )
    // Reset runs only after the order is created; the list reload comes last.
    loading.value = false
    // The form flag is written directly, bypassing OrderDialog's loading check. The fields keep
    // their values for the next order.
    showHourlyOrderForm.value = false
    onOrderCreated(orderId)
    // The list is fetched again rather than patched, so the new order shows with the server's
    // status and price.
    orders.value = loadClientOrders(session)
}
