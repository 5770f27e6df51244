/*
 * Looks up an SOS alert by id and, when a live fix is returned, overwrites its coordinates with
 * that fix.
 */
package com.example.ui.components

import android.content.Context

internal suspend fun applyVerifiedGpsToSosAlert(context: Context, targetAlertId: String) {
    val liveCoords = com.example.data.cloud.DeliveryProofAndGpsManager.fetchLiveGpsLocation(context)
    if (liveCoords != null) {
        // Same five-decimal US-locale format as the live variant, but labelled "Verified Device
        // GPS".
        val verifiedLiveGps = "${String.format(java.util.Locale.US, "%.5f", liveCoords.first)}, ${String.format(java.util.Locale.US, "%.5f", liveCoords.second)} (Verified Device GPS)"
        SosSafetySupportManager.updateAlertGpsCoordinates(context, targetAlertId, verifiedLiveGps)
    }
}
