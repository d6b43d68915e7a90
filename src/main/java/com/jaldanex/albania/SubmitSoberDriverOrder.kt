/*
 * Sends a sober-driver order built from the form's compose states. It reads each state's current
 * value and passes them to createTransferOrder with a fixed price, the economy category, no
 * baggage and no distance, and it adds the rider's comment to a summary line. Only after the call
 * returns does it clear loading, hide the form, report the new id and reload the client's orders.
 * If createTransferOrder throws, none of these later steps run, so the form stays open.
 */
package com.jaldanex.albania

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun submitSoberDriverOrder(
    session: AppSession,
    context: Context,
    onOrderCreated: (String) -> Unit,
    from: MutableState<String>,
    to: MutableState<String>,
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
    showSoberOrderForm: MutableState<Boolean>,
    orders: MutableState<List<OrderItem>>
) {
    // The fixed price that the sober driver dialog shows; the summary line comes first in the comment.
    val price = 50.0
    val orderId = createTransferOrder(
        session = session,
        from = from.value.ifBlank { "Текущее местоположение" },
        to = to.value,
        date = date.value,
        time = time.value,
        passengers = passengers.value,
        phone = phone.value.trim(),
        contactMethod = contactMethod.value,
        baggage = "",
        comment = buildString {
            // formatMoney(50.0) gives "50", so a rider comment "У отеля" yields "Трезвый водитель:
            // €50\nУ отеля"; a blank comment leaves only the first line, with no trailing newline.
            append("Трезвый водитель: €${formatMoney(price)}")
            if (comment.value.isNotBlank()) append("\n${comment.value}")
        },
        paymentMethod = paymentMethod.value,
        carCategory = "economy",
        price = price,
        distanceKm = null,
        pickupLat = pickupLat.value,
        pickupLng = pickupLng.value,
        referralCode = currentReferralCode(context)
    )
    loading.value = false
    showSoberOrderForm.value = false
    // The id is handed on before the orders reload, so the caller can react while loadClientOrders
    // is still suspended.
    onOrderCreated(orderId)
    orders.value = loadClientOrders(session)
}
