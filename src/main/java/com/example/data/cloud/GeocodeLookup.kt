/*
 * Suspends until the Geocoder reports back for a request of at most one result, delivered through
 * the adapter; it sets no timeout itself, and ForwardGeocodeWithTimeout adds one.
 */
package com.example.data.cloud

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Forward geocoding through the listener-based Geocoder API (API 33+).
 */
internal class GeocodeLookup(
    private val geocoder: Geocoder,
    private val cleanQuery: String,
) {
    suspend fun lookup(): Address? =
        suspendCancellableCoroutine { cont ->
            geocoder.getFromLocationName(cleanQuery, 1, GeocodeListenerAdapter(cont))
        }
}
