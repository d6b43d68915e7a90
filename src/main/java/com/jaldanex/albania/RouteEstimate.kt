/*
 * Pairs a route's distance in kilometres with a price.
 */
package com.jaldanex.albania

data class RouteEstimate(
    val distanceKm: Double,
    val price: Double
)
