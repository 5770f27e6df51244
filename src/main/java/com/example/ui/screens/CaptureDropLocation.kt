/*
 * Fetches one live GPS fix for the drop point and passes its two coordinates to the caller's
 * callback tagged "DROP"; when no fix comes back, it ends the capture state and raises an error
 * banner.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.cloud.DeliveryProofAndGpsManager

internal suspend fun captureDropLocation(context: Context, applyLiveGpsCoordinates: (String, Double, Double) -> Unit, isCapturingDropLocation: MutableState<Boolean>, isErrorBanner: MutableState<Boolean>, statusBanner: MutableState<String?>) {
    val gpsResult = DeliveryProofAndGpsManager.fetchLiveGpsLocation(context)
    if (gpsResult != null) {
        applyLiveGpsCoordinates("DROP", gpsResult.first, gpsResult.second)
    } else {
        // Only the failure path clears the capturing flag here; on success the flag is left
        // untouched for the callback.
        isCapturingDropLocation.value = false
        isErrorBanner.value = true
        statusBanner.value =
            if (!DeliveryProofAndGpsManager.isLocationServiceEnabled(context)) {
                "Location (GPS) is OFF. Please turn ON GPS to auto-capture exact drop address, or enter it below."
            } else {
                "Unable to capture GPS fix right now. Please enter drop address manually."
            }
    }
}
