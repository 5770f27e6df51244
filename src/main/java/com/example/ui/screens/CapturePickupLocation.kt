/*
 * Fetches one live GPS fix for the pickup point and passes it to the callback tagged "PICKUP". On
 * failure it stops the capture state, marks the banner as an error and picks a message. It matches
 * the drop-location capture except for the tag and the wording.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.cloud.DeliveryProofAndGpsManager

internal suspend fun capturePickupLocation(
    context: Context,
    applyLiveGpsCoordinates: (String, Double, Double) -> Unit,
    isCapturingPickupLocation: MutableState<Boolean>,
    isErrorBanner: MutableState<Boolean>,
    statusBanner: MutableState<String?>
) {
    val gpsResult = DeliveryProofAndGpsManager.fetchLiveGpsLocation(context)
    if (gpsResult != null) {
        applyLiveGpsCoordinates("PICKUP", gpsResult.first, gpsResult.second)
    } else {
        isCapturingPickupLocation.value = false
        isErrorBanner.value = true
        // Location-service state is checked only after the fix fails, so the message can tell GPS
        // switched off apart from GPS on but without a fix.
        statusBanner.value =
            if (!DeliveryProofAndGpsManager.isLocationServiceEnabled(context)) {
                "Location (GPS) is OFF. Please turn ON GPS to auto-capture your exact address, or enter it below."
            } else {
                "Unable to capture GPS fix right now. Please enable High-Accuracy Location or enter your address manually."
            }
    }
}
