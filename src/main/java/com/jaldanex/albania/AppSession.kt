package com.jaldanex.albania

/** The signed-in account; role "" means signed out. */
data class AppSession(
    val role: String = "",
    val id: Long = 0,
    val name: String = "",
    val email: String = "",
    val city: String = "",
    val driverId: Long = 0,
    val webUrl: String = "",
    val driverWebUrl: String = "",
    val apiToken: String = ""
)

/** One message of an order's chat. */
data class ChatMessage(
    val id: Long,
    val sender: String,
    val text: String,
    val time: String
)
