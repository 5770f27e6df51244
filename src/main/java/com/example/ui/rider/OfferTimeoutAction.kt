/*
 * Handles a rider's order offer whose countdown ran out. It stops the order's alert and records
 * the order as locally rejected, both in Compose state and in SharedPreferences. It then clears
 * the order's wait timer, releases the order through the assignment engine under the declining
 * rider's id, triggers a sync, and posts a status message.
 */
package com.example.ui.rider

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository
import com.example.security.OrderAlertSoundManager

internal class OfferTimeoutAction(
    private val currentRider: RiderProfile?,
    private val order: CustomerOrder,
    private val rejectedOrderPrefs: SharedPreferences,
    private val context: Context,
    private val repository: SharedOrderRepository,
    private val locallyRejectedOrderIdsState: MutableState<Set<String>>,
    private val isErrorBannerState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The rider id falls back from the current rider to the order's assigned rider to the
        // literal. A current rider whose id is blank skips the assigned rider and reaches the
        // literal through the next line.
        val activeRiderId = currentRider?.riderId ?: order.assignedRiderId ?: "RIDER-LOCAL"
        val cleanRiderId = activeRiderId.takeIf { it.isNotBlank() } ?: "RIDER-LOCAL"
        OrderAlertSoundManager.markOrderHandledAndStopAlert(order.orderId)

        val currentSet = locallyRejectedOrderIdsState.value
        // Set addition makes a repeated timeout for the same order leave the set unchanged.
        locallyRejectedOrderIdsState.value = currentSet + order.orderId
        // The updated set is stored under "rejected_ids" with apply(), which writes
        // asynchronously.
        rejectedOrderPrefs.edit().putStringSet(
            "rejected_ids",
            locallyRejectedOrderIdsState.value
        ).apply()

        QuickDeliveryOperationsManager.clearWaitTimerForOrder(context, order.orderId)
        // The rejecting id passed here is the cleaned id, never blank.
        AutomatedFairRiderAssignmentEngine.markRiderDeclinedAndReleaseOrder(
            repository = repository,
            orderId = order.orderId,
            rejectingRiderId = cleanRiderId,
            reason = "30s Offer Countdown Expired"
        )

        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        // The banner flag is set to false, so this status shows as non-error.
        isErrorBannerState.value = false
        statusMessageState.value = "\u23f1\ufe0f Offer #${order.orderId} (30s) timed out \u2014 forwarded to next online rider."
    }
}
