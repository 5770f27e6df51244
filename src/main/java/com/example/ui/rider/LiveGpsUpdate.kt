/*
 * Captures a fresh GPS fix for one order and shows it in the order's coordinate map. When a rider
 * is signed in, it also stores the position on that rider's profile, swaps that profile into the
 * fleet list and posts the position to the order as a quick message. A sync follows each success;
 * on failure the shared banner state gets an error message.
 */
package com.example.ui.rider

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository
import java.util.Locale

suspend fun fetchLiveGpsForOrder(
    context: Context,
    orderLiveGpsMap: SnapshotStateMap<String, String>,
    targetOrderId: String,
    currentRider: RiderProfile?,
    repository: SharedOrderRepository,
    riders: State<List<RiderProfile>>,
    isErrorBanner: MutableState<Boolean>,
    statusMessage: MutableState<String?>
) {
    val coords = DeliveryProofAndGpsManager.fetchLiveGpsLocation(context)
    if (coords != null) {
        // Five decimals with Locale.US keep a dot separator on any device locale, e.g. 12.3456789
        // becomes "12.34568".
        val coordStr = "%.5f, %.5f".format(Locale.US, coords.first, coords.second)
        // Keyed by order id, so a later fix for the same order overwrites the earlier one.
        orderLiveGpsMap[targetOrderId] = coordStr
        
        // Store the coordinates on the rider profile, update the fleet and post them as a quick message
        currentRider?.let { rider ->
            val updatedRider = rider.copy(
                currentLat = coords.first.toDouble(),
                currentLng = coords.second.toDouble()
            )
            // Only the matching rider is replaced; with no match the list passes on unchanged.
            val updatedRiders = riders.value.map {
                if (it.riderId == updatedRider.riderId) updatedRider else it
            }
            AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(repository, updatedRiders)
            repository.sendRiderQuickMessage(
                targetOrderId,
                updatedRider,
                "📍 Live Location: $coordStr"
            )
        }

        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        isErrorBanner.value = false
        statusMessage.value = "Live location updated for Order #$targetOrderId: $coordStr"
    } else {
        isErrorBanner.value = true
        // Separates location services being switched off from a fix that simply could not be
        // obtained.
        statusMessage.value = if (!DeliveryProofAndGpsManager.isLocationServiceEnabled(context)) {
            "Unable to get GPS signal — please turn ON device Location (GPS) and retry."
        } else {
            "Unable to capture fresh GPS fix right now. Please move to open sky and retry."
        }
    }
}
