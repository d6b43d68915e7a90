/*
 * Immutable record of one trip order: route, schedule, passenger count, price, and contact and
 * driver details.
 */
package com.jaldanex.albania

/**
 * Each field after price defaults to 0 or an empty string.
 */
data class OrderItem(
    val id: Long,
    val status: String,
    val from: String,
    val to: String,
    val date: String,
    val time: String,
    val passengers: Int,
    val price: String,
    val driverId: Long = 0,
    val referralSource: String = "",
    val contactTelegram: String = "",
    val contactPhone: String = "",
    val driverName: String = "",
    val driverTelegram: String = "",
    val driverWhatsapp: String = ""
)
