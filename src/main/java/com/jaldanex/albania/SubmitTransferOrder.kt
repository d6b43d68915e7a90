/*
 * Sends a transfer order from the form's compose states. It reads each state once and passes it to
 * createTransferOrder, then on success clears loading, closes the form, reports the new id and
 * refreshes the order list. The price comes from the route estimate when there is one, else from a
 * local guess. If the call throws, the later steps never run, so the form stays open with loading
 * unchanged.
 */
package com.jaldanex.albania

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Unlike submitSoberDriverOrder, the category, baggage and comment are taken from the form as
 * typed, with no summary added.
 */
suspend fun submitTransferOrder(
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
    baggage: MutableState<String>,
    comment: MutableState<String>,
    paymentMethod: MutableState<String>,
    carCategory: MutableState<String>,
    routeEstimate: MutableState<RouteEstimate?>,
    pickupLat: MutableState<Double?>,
    pickupLng: MutableState<Double?>,
    loading: MutableState<Boolean>,
    showOrderForm: MutableState<Boolean>,
    orders: MutableState<List<OrderItem>>
) {
    // With no route estimate, price falls back to estimateClientOrderPrice on the raw texts and
    // distanceKm stays null. A blank origin is sent as a fixed label, while pickupLat/pickupLng
    // carry any known position.
    val orderId = createTransferOrder(
        session = session,
        from = from.value.ifBlank { "Текущее местоположение" },
        to = to.value,
        date = date.value,
        time = time.value,
        passengers = passengers.value,
        phone = phone.value.trim(),
        contactMethod = contactMethod.value,
        baggage = baggage.value,
        comment = comment.value,
        paymentMethod = paymentMethod.value,
        carCategory = carCategory.value,
        price = routeEstimate.value?.price
            ?: estimateClientOrderPrice(
                from.value,
                to.value,
                carCategory.value
            ),
        distanceKm = routeEstimate.value?.distanceKm,
        pickupLat = pickupLat.value,
        pickupLng = pickupLng.value,
        referralCode = currentReferralCode(context)
    )
    // Form state is reset only after createTransferOrder returns. The new id is passed on before
    // the orders list is reloaded.
    loading.value = false
    showOrderForm.value = false
    onOrderCreated(orderId)
    orders.value = loadClientOrders(session)
}
