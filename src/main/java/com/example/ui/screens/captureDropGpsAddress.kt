/*
 * Reverse-geocodes a drop coordinate and copies each non-blank address part into the matching drop
 * form state, then posts a status banner. The lookup suspends, and the capturing flag is cleared
 * only after it returns, whether or not an address was found.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.cloud.DeliveryProofAndGpsManager

suspend fun captureDropGpsAddress(
    context: Context,
    lat: Double,
    lng: Double,
    isCapturingDropLocation: MutableState<Boolean>,
    dropHouseFlat: MutableState<String>,
    dropBuilding: MutableState<String>,
    dropAddressText: MutableState<String>,
    dropPinCode: MutableState<String>,
    dropLandmark: MutableState<String>,
    isErrorBanner: MutableState<Boolean>,
    statusBanner: MutableState<String?>
) {
    val detailed = DeliveryProofAndGpsManager.reverseGeocodeDetailed(context, lat, lng)
    // Cleared before the branch so the capture indicator stops in both the found and the null
    // case.
    isCapturingDropLocation.value = false
    if (detailed != null) {
        // Blank parts are skipped, so a field keeps whatever the user already typed when the
        // geocoder has nothing for it.
        if (detailed.houseFlat.isNotBlank()) dropHouseFlat.value = detailed.houseFlat
        if (detailed.building.isNotBlank()) dropBuilding.value = detailed.building
        if (detailed.areaStreet.isNotBlank()) dropAddressText.value = detailed.areaStreet
        if (detailed.pinCode.isNotBlank()) dropPinCode.value = detailed.pinCode
        if (detailed.landmark.isNotBlank()) dropLandmark.value = detailed.landmark
        isErrorBanner.value = false
        statusBanner.value = "📍 Exact drop current address captured!"
    } else {
        // A null lookup is not treated as an error; the banner asks the user to complete the house
        // and building details by hand.
        isErrorBanner.value = false
        statusBanner.value = "📍 Drop GPS locked! Please fill your House / Building details below."
    }
}
