/*
 * Immutable record of a driver's listing, car, photos and optional map position.
 */
package com.jaldanex.albania

/**
 * The rating and priceFrom fields are plain strings, and lat and lng may be null.
 */
data class DriverProfile(
    val id: Long,
    val name: String,
    val city: String,
    val rating: String,
    val priceFrom: String,
    val isOnline: Boolean,
    val carMake: String,
    val carModel: String,
    val plateNumber: String,
    val driverPhotoUrl: String,
    val carPhotoUrl: String,
    val lat: Double?,
    val lng: Double?
)
