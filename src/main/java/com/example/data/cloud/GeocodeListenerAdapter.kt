/*
 * Bridges the Geocoder callback API to a coroutine: success resumes with the first address, or
 * with null for an empty list, and an error also resumes with null instead of throwing.
 */
package com.example.data.cloud

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GeocodeListenerAdapter(
    private val cont: CancellableContinuation<Address?>,
) : Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) {
        cont.resume(addresses.firstOrNull())
    }

    override fun onError(errorMessage: String?) {
        cont.resume(null)
    }
}
