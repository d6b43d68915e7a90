/*
 * Posts a location as a Google Maps link into an order's chat, shows the send result as status,
 * clears the sending flag, then reloads messages.
 */
package com.jaldanex.albania

import android.location.Location
import androidx.compose.runtime.MutableState

suspend fun chatScreenSendCurrentLocation(
    location: Location,
    session: AppSession,
    order: OrderItem,
    status: MutableState<String>,
    locationSending: MutableState<Boolean>,
    messages: MutableState<List<ChatMessage>>
) {
    val link = "https://maps.google.com/?q=${formatCoord(location.latitude)},${formatCoord(location.longitude)}"
    status.value = sendChatMessage(session, order.id, "Моя локация: $link")
    // Cleared before the reload, so reload time doesn't keep the flag set.
    locationSending.value = false
    // Reload the chat so the sent location shows up
    messages.value = loadChatMessages(session, order.id)
}
