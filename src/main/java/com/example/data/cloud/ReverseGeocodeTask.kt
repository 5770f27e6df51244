/*
 * Turns coordinates into a ReverseGeocodedAddress. On API 33 and later it uses the time-limited
 * callback lookup, and on older versions a blocking helper. The resulting Address is then split
 * into house, building, area, PIN, landmark and full text. A timeout, no match or any
 * non-cancellation error yields null.
 */
package com.example.data.cloud

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reverse-geocodes a fix to structured address parts. Uses the callback API with a timeout on
 * API 33+ and the blocking lookup otherwise.
 */
internal class ReverseGeocodeTask(
    private val context: Context,
    private val lat: Double,
    private val lng: Double
) {
    @Suppress("DEPRECATION")
    suspend operator fun invoke(): ReverseGeocodedAddress? {
        return try {
            val appCtx = context.applicationContext ?: context
            val geocoder = Geocoder(appCtx, Locale.getDefault())
            val addr: Address? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // After 4.5 s this yields null instead of throwing, so parse is skipped.
                withTimeoutOrNull(4_500L) {
                    ReverseGeocodeLookup(geocoder, lat, lng).invoke()
                }
            } else {
                DeliveryProofAndGpsManager.queryGeocoderBlocking(geocoder, lat, lng)
            }
            addr?.let { parse(it) }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            null
        }
    }

    private fun parse(addr: Address): ReverseGeocodedAddress {
        // Keeps digits only, capped at six, so "560 001" becomes "560001".
        val pin = addr.postalCode?.filter { it.isDigit() }?.take(6)?.orEmpty().orEmpty()
        val house = addr.subThoroughfare?.trim()?.takeIf { it.isNotBlank() && it != pin }.orEmpty()
        // The feature name is kept only if it is longer than two characters and repeats neither
        // the PIN nor the house number.
        val featureRaw = addr.featureName?.trim()?.takeIf {
            it.isNotBlank() && it != pin && it != house && it.length > 2
        }.orEmpty()
        val premisesClean = addr.premises?.trim()?.takeIf { it.isNotBlank() }.orEmpty()
        val buildingName = when {
            premisesClean.isNotBlank() -> premisesClean
            featureRaw.isNotBlank() && featureRaw != addr.thoroughfare && featureRaw != addr.locality -> featureRaw
            else -> ""
        }
        // Trims the parts and removes duplicates. For example, "MG Road" plus a locality and admin
        // area both "Bengaluru" gives "MG Road, Bengaluru".
        val streetParts = listOfNotNull(
            addr.thoroughfare, addr.subLocality, addr.locality, addr.adminArea
        ).map { it.trim() }.filter { it.isNotEmpty() && it != pin }.distinct()
        // Falls back to the first address line, cut to 120 characters.
        val streetArea = when {
            streetParts.isNotEmpty() -> streetParts.joinToString(", ")
            else -> addr.getAddressLine(0)?.take(120).orEmpty()
        }
        // The feature name becomes the landmark only when it was not already used as the building.
        val landmark = when {
            featureRaw.isNotBlank() && featureRaw != buildingName -> featureRaw
            else -> ""
        }
        val full = when {
            addr.getAddressLine(0).isNullOrBlank().not() -> addr.getAddressLine(0)!!.trim()
            streetArea.isNotBlank() -> streetArea
            else -> streetArea
        }
        return ReverseGeocodedAddress(
            houseFlat = house,
            building = buildingName,
            areaStreet = streetArea,
            pinCode = pin,
            landmark = landmark,
            formattedFull = full
        )
    }
}
