/*
 * Requests one live GPS fix and passes its latitude, longitude and the pending target key to the
 * supplied callback. If no fix comes back, it stops the capturing flag for that target. It then
 * raises an error banner that says whether location services are off or the fix simply failed.
 */
package com.example.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.example.data.cloud.DeliveryProofAndGpsManager

suspend fun fetchAndApplyLiveGps(
    context: Context,
    applyLiveGpsCoordinates: (
        targetKey: String,
        lat: Double,
        lng: Double
    ) -> Unit,
    pendingGpsTarget: MutableState<String>,
    isCapturingDropLocation: MutableState<Boolean>,
    isCapturingPickupLocation: MutableState<Boolean>,
    isErrorBanner: MutableState<Boolean>,
    statusBanner: MutableState<String?>) {
    val live = DeliveryProofAndGpsManager.fetchLiveGpsLocation(context)
    if (live != null) {
        // The pair's first value is latitude and the second is longitude, matching the callback's
        // parameter order.
        applyLiveGpsCoordinates(pendingGpsTarget.value, live.first, live.second)
    } else {
        // Any target key other than "DROP" is treated as pickup.
        if (pendingGpsTarget.value == "DROP") {
            isCapturingDropLocation.value = false
        } else {
            isCapturingPickupLocation.value = false
        }
        isErrorBanner.value = true
        statusBanner.value = if (!DeliveryProofAndGpsManager.isLocationServiceEnabled(context)) {
            "Location (GPS) is OFF. Please turn ON GPS to auto-capture your exact address, or enter it below."
        } else {
            "Unable to capture GPS fix right now. Please enable High-Accuracy Location or enter your address manually."
        }
    }
}
