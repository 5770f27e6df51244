/*
 * Looks up a street address for a pickup coordinate, fills each pickup form field for which the
 * result has a non-blank value, and shows a banner. The capturing flag is switched off once the
 * suspending lookup finishes, so the spinner stops on success and on a null result alike.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.cloud.DeliveryProofAndGpsManager

suspend fun capturePickupGpsAddress(
    context: Context,
    lat: Double,
    lng: Double,
    isCapturingPickupLocation: MutableState<Boolean>,
    pickupHouseFlat: MutableState<String>,
    pickupBuilding: MutableState<String>,
    pickupAddressText: MutableState<String>,
    pickupPinCode: MutableState<String>,
    pickupLandmark: MutableState<String>,
    isErrorBanner: MutableState<Boolean>,
    statusBanner: MutableState<String?>
) {
    val detailed = DeliveryProofAndGpsManager.reverseGeocodeDetailed(context, lat, lng)
    isCapturingPickupLocation.value = false
    if (detailed != null) {
        // Each field is overwritten only when the geocoded part has text. For example, an empty
        // landmark leaves the user's own landmark entry untouched.
        if (detailed.houseFlat.isNotBlank()) pickupHouseFlat.value = detailed.houseFlat
        if (detailed.building.isNotBlank()) pickupBuilding.value = detailed.building
        if (detailed.areaStreet.isNotBlank()) pickupAddressText.value = detailed.areaStreet
        if (detailed.pinCode.isNotBlank()) pickupPinCode.value = detailed.pinCode
        if (detailed.landmark.isNotBlank()) pickupLandmark.value = detailed.landmark
        isErrorBanner.value = false
        statusBanner.value = "📍 Exact current pickup address captured!"
    } else {
        // The banner stays non-error even without an address, because the user is only asked to
        // fill in the remaining details below.
        isErrorBanner.value = false
        statusBanner.value = "📍 Pickup GPS locked! Please fill your House / Building details below."
    }
}
