/*
 * Wraps a one-result reverse-geocode request in a suspending call, handing the continuation to
 * GeocodeCallback to resume.
 */
package com.example.data.cloud

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.suspendCancellableCoroutine

/** Reverse-geocode one point via the API-33+ geocoder callback path. */
internal class ReverseGeocodeLookup(
    private val geocoder: Geocoder,
    private val lat: Double,
    private val lng: Double
) {
    /**
     * Asks for at most one address for the stored coordinates.
     */
    suspend operator fun invoke(): Address? = suspendCancellableCoroutine { cont ->
        geocoder.getFromLocation(lat, lng, 1, GeocodeCallback(cont))
    }
}
