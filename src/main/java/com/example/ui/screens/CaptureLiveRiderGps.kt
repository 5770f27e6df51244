/*
 * Stores one live GPS fix as a five-decimal "lat, lng" string, or null when no fix is returned.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.cloud.DeliveryProofAndGpsManager
import java.util.Locale

internal suspend fun captureLiveRiderGps(context: Context, liveRiderGpsCoordinates: MutableState<String?>) {
    val liveGpsResult = DeliveryProofAndGpsManager.fetchLiveGpsLocation(context)
    liveRiderGpsCoordinates.value =
        liveGpsResult?.let { String.format(Locale.US, "%.5f, %.5f", it.first, it.second) }
}
