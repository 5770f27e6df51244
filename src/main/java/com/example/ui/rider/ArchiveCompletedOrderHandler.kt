package com.example.ui.rider

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Completed order archive handler — removes a delivered order from the active
 * screen, keeps it in Trip History, and clears ride UI state for a fresh start.
 */
class ArchiveCompletedOrderHandler(
    private val archivedOrderPrefs: android.content.SharedPreferences,
    private val orderPhotoProofMap: SnapshotStateMap<String, String>,
    private val orderPhotoBitmapMap: SnapshotStateMap<String, android.graphics.Bitmap>,
    private val orderLiveGpsMap: SnapshotStateMap<String, String>,
    private val context: Context,
    private val archivedCompletedOrderIds: MutableState<Set<String>>,
    private val riderPickupMotivationMessage: MutableState<String?>,
    private val isErrorBanner: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(completedOrderId: String) {
        val newSet = archivedCompletedOrderIds.value + completedOrderId
        archivedCompletedOrderIds.value = newSet
        archivedOrderPrefs.edit().putStringSet("archived_ids", newSet).apply()

        orderPhotoProofMap.remove(completedOrderId)
        orderPhotoBitmapMap.remove(completedOrderId)
        orderLiveGpsMap.remove(completedOrderId)
        riderPickupMotivationMessage.value = null

        // Reset on-screen status to show unblocked rider — ready for new dispatches
        isErrorBanner.value = false
        statusMessage.value =
            "✅ Order #$completedOrderId moved to Trip History. Ready for new orders!"
        com.example.data.cloud.MultiPhoneLiveSyncManager.triggerImmediateSync(context)
    }
}
