/*
 * Turns prices, distances and coordinates into text, and supplies the client-side price guess and
 * the category labels.
 */
package com.jaldanex.albania

import java.util.Locale

// Locale.US keeps "." as the decimal sign: these texts also go into links and the server's fields.

/** Whole euros without decimals, else two decimals. */
fun formatMoney(value: Double): String {
    val cents = Math.round(value * 100)
    // Rounding to cents decides the form: 75.0 gives "75", 12.5 gives "12.50", and 0.999 rounds to
    // 100 cents and prints "1".
    return if (cents % 100 == 0L) (cents / 100).toString() else String.format(Locale.US, "%.2f", value)
}

fun formatDistance(km: Double): String = String.format(Locale.US, "%.1f", km)

fun formatCoord(value: Double): String = String.format(Locale.US, "%.6f", value)

fun categoryLabel(category: String): String = when (category) {
    "economy" -> "Эконом"
    "premium" -> "Премиум"
    "vip" -> "VIP"
    else -> category
}

/** The local guess shown until the server's route estimate arrives: the category's base fare. */
fun estimateClientOrderPrice(from: String, to: String, carCategory: String): Double = when (carCategory) {
    "premium" -> 45.0
    "vip" -> 70.0
    else -> 30.0
}
