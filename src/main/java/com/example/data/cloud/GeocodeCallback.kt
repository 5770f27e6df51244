/*
 * Bridges the geocoder's listener to a continuation, resuming with the first address found, or
 * null when the list is empty or an error is reported.
 */
package com.example.data.cloud

import android.location.Address
import android.location.Geocoder
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class GeocodeCallback(private val cont: CancellableContinuation<Address?>) :
    Geocoder.GeocodeListener {
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onGeocode(addresses: MutableList<Address>) {
        cont.resume(addresses.firstOrNull())
    }

    override fun onError(errorMessage: String?) {
        cont.resume(null)
    }
}
