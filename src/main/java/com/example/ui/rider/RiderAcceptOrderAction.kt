/*
 * Accepts an offered order for a rider. It stops the order's alert and marks the rider active,
 * online and on shift, using the edited name and phone. It writes that rider into the fleet, then
 * asks the repository to accept the order and reports the outcome through the banner and message
 * states. On success it syncs and, if location permission is held, fetches GPS in a coroutine to
 * store the rider's coordinates and sync again.
 */
package com.example.ui.rider

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.repository.SharedOrderRepository
import com.example.security.OrderAlertSoundManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RiderAcceptOrderAction(
    private val order: CustomerOrder,
    private val currentRider: RiderProfile?,
    private val repository: SharedOrderRepository,
    private val itemScope: LazyItemScope,
    private val context: Context,
    private val scope: CoroutineScope,
    private val ridersState: State<List<RiderProfile>>,
    private val displayNameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val isErrorBannerState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        OrderAlertSoundManager.markOrderHandledAndStopAlert(order.orderId)
        // With no current rider, the first rider in the list is used. If the list is also empty,
        // only the alert is stopped and nothing else happens.
        val baseRider = currentRider ?: ridersState.value.firstOrNull()
        if (baseRider != null) {
            // A blank edited name or phone falls back to the rider's stored value.
            val finalName = displayNameState.value.takeIf { it.isNotBlank() } ?: baseRider.name
            val finalPhone = phoneState.value.takeIf { it.isNotBlank() } ?: baseRider.mobile
            
            // A negative wallet balance is clamped to 0.0, so -50.0 becomes 0.0.
            val activeRider = baseRider.copy(
                accountStatus = "ACTIVE",
                isOnline = true,
                name = finalName,
                mobile = finalPhone,
                walletBalanceInr = baseRider.walletBalanceInr.coerceAtLeast(0.0),
                shiftStatus = RiderShiftStatus.ON_ACTIVE_SHIFT
            )
            
            // Only the entry with a matching riderId is replaced. If no entry matches, the list is
            // written back unchanged.
            val updatedFleet = ridersState.value.map { if (it.riderId == activeRider.riderId) activeRider else it }
            AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(repository, updatedFleet)
            
            // The fleet has already been updated at this point, so the rider stays marked active
            // even if acceptance fails.
            val acceptRes = repository.acceptOrderByRider(order.orderId, activeRider)
            if (acceptRes.isFailure) {
                // The repository refused the acceptance, so the order is left as the repository holds it.
                isErrorBannerState.value = true
                // When the failure carries no message, the text "no longer available" is shown.
                statusMessageState.value = "❌ Order #${order.orderId} could not be accepted: ${acceptRes.exceptionOrNull()?.message ?: "no longer available"}"
                return
            }
            
            isErrorBannerState.value = false
            statusMessageState.value = "✅ Order #${order.orderId} Accepted! Follow Pickup Navigation first."
            MultiPhoneLiveSyncManager.triggerImmediateSync(context)
            
            if (DeliveryProofAndGpsManager.hasLocationPermission(context)) {
                // GPS is fetched off the click path, and the result is applied only if it is not
                // null.
                scope.launch {
                    val coords = DeliveryProofAndGpsManager.fetchLiveGpsLocation(context)
                    if (coords != null) {
                        val updatedActiveRider = activeRider.copy(
                            currentLat = coords.first,
                            currentLng = coords.second
                        )
                        // The repository's current rider list is read here, not the earlier
                        // snapshot, so changes made to other riders during the fetch are kept.
                        // This rider's entry becomes the accepted profile plus the new
                        // coordinates, with first as latitude and second as longitude.
                        val updated = repository.riders.value.map { if (it.riderId == updatedActiveRider.riderId) updatedActiveRider else it }
                        AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(repository, updated)
                        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
                    }
                }
            }
        }
    }
}
