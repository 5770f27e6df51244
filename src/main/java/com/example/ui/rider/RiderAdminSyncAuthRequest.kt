/*
 * Records a rider's request for a remote admin OTP sync authentication for one stage label. When
 * invoked with that label, it first rewrites the matching order's latestRiderQuickNote in the
 * repository's in-memory order list. It then logs a timeline event under the RIDER role and
 * triggers an immediate multi-phone sync. Last, it sets a non-error status message in the shared
 * Compose state.
 */
package com.example.ui.rider

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState

import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryOperationsManager
import com.example.data.model.CustomerOrder
import com.example.data.repository.SharedOrderRepository

import kotlinx.coroutines.flow.MutableStateFlow

class RiderAdminSyncAuthRequest(
    private val scope: LazyItemScope,
    private val context: Context,
    private val order: CustomerOrder,
    private val repository: SharedOrderRepository,
    private val riderDisplayName: MutableState<String>,
    private val isErrorBanner: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>
) : (String) -> Unit {
    override fun invoke(stageLabel: String) {
        // Updates the repository's private order flow directly so the request shows up at once
        runCatching {
                        // The private field is looked up by name and made accessible. If the
                        // lookup fails, runCatching swallows the error. If the value is not a
                        // MutableStateFlow, the safe cast yields null. In both cases the list
                        // stays as it is, and the timeline, sync and status steps below still run.
                        val ordersFlowField = repository.javaClass.getDeclaredField("_orders")
                        ordersFlowField.isAccessible = true
                        @Suppress("UNCHECKED_CAST")
                        (ordersFlowField.get(repository) as? MutableStateFlow<List<CustomerOrder>>)
                            ?.let { flow ->
                                flow.value = flow.value.map { existing ->
                                    if (existing.orderId == order.orderId) {
                                        // Only the entry whose orderId matches gets a new
                                        // latestRiderQuickNote; every other entry is kept as the same
                                        // instance.
                                        existing.copy(
                                            latestRiderQuickNote = "🔔 Rider requested Admin Sync-Auth $stageLabel OTP (#${order.orderId})"
                                        )
                                    } else {
                                        existing
                                    }
                                }
                            }
                    }
        // The title and detail embed the stage label and the current display name. For example,
        // stageLabel "Pickup" gives the title "Rider Requested Admin Pickup OTP Auth".
        QuickDeliveryOperationsManager.recordOrderTimelineEvent(
                        context = context,
                        orderId = order.orderId,
                        title = "Rider Requested Admin $stageLabel OTP Auth",
                        detail = "${riderDisplayName.value} requested remote Admin OTP sync authentication (Zero SMS)",
                        actorRole = "RIDER"
                    )
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        // The banner flag is cleared before the message is set, so the message shows as a
        // non-error.
        isErrorBanner.value = false
        statusMessage.value = "🔔 Admin Sync-Auth requested for $stageLabel OTP! As soon as Admin authenticates, this screen advances automatically."
    }
}
