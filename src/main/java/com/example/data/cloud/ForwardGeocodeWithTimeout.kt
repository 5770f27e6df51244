/*
 * Turns a free-text address into a (latitude, longitude) pair and returns null for short queries,
 * failures, timeouts or a (0, 0) result. On API 33+ it suspends on the listener-based lookup for
 * at most 3.5 s, while older versions use the blocking call with no time limit.
 */
package com.example.data.cloud

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.util.Locale
import kotlinx.coroutines.withTimeoutOrNull

private const val DEFAULT_GEOCODE_TIMEOUT_MS = 3500L

internal class ForwardGeocodeWithTimeout(
    private val addressQuery: String,
    private val context: Context,
) {
    suspend fun run(): Pair<Double, Double>? {
        val cleanQuery: String = addressQuery.trim()
        // Queries shorter than four characters after trimming skip geocoding, e.g. "  ab " becomes
        // "ab" and returns null.
        if (cleanQuery.length < 4) return null
        val pair =
            runCatching {
                val applicationContext: Context =
                    context.applicationContext ?: context
                val geocoder =
                    Geocoder(
                        applicationContext,
                        Locale.getDefault(),
                    )
                val address: Address? =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        withTimeoutOrNull(
                            DEFAULT_GEOCODE_TIMEOUT_MS,
                        ) {
                            GeocodeLookup(
                                geocoder,
                                cleanQuery,
                            ).lookup()
                        }
                    } else {
                        @Suppress("DEPRECATION")
                        geocoder.getFromLocationName(cleanQuery, 1)?.firstOrNull()
                    }
                // An address at exactly (0.0, 0.0) counts as no result.
                if (address == null || (address.latitude == 0.0 && address.longitude == 0.0)) {
                    null
                } else {
                    // First is latitude, second is longitude.
                    address.latitude to address.longitude
                }
            }.getOrNull()
        return pair
    }
}
