/*
 * Fetches the device's live GPS fix and, only when one is returned, writes it onto the given SOS
 * alert.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.cloud.DeliveryProofAndGpsManager
import java.util.Locale

internal suspend fun applyLiveGpsToSosAlert(context: Context, createdAlert: SosSupportAlert) {
    val liveCoords = DeliveryProofAndGpsManager.fetchLiveGpsLocation(context)
    if (liveCoords != null) {
        // Example: (12.345678, 77.1) becomes "12.34568, 77.10000 (Live Device GPS)"; Locale.US
        // keeps dots as decimal separators.
        val liveGps = "${String.format(Locale.US, "%.5f", liveCoords.first)}, ${String.format(Locale.US, "%.5f", liveCoords.second)} (Live Device GPS)"
        SosSafetySupportManager.updateAlertGpsCoordinates(context, createdAlert.alertId, liveGps)
    }
}
