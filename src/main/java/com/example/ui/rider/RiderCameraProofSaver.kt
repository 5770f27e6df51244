/*
 * Saves a camera proof photo for one order stage and shares its summary. run() gets a
 * GPS-watermarked copy of the bitmap and stores it in the per-order photo map. It then builds a
 * one-line summary and stores that in the proof map. The summary goes out as a rider quick message
 * if a rider profile is present, and to the live chat if a target order is present. All three maps
 * are keyed by orderId.
 */
package com.example.ui.rider

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository
import com.example.ui.components.OrderLiveChatManager

import java.util.Locale

class RiderCameraProofSaver(
    private val context: Context,
    private val bitmap: Bitmap,
    private val orderId: String,
    private val stageLabel: String,
    private val fallbackLat: Double?,
    private val fallbackLng: Double?,
    private val orderPhotoBitmapMap: SnapshotStateMap<String, Bitmap>,
    private val orderLiveGpsMap: SnapshotStateMap<String, String>,
    private val orderPhotoProofMap: SnapshotStateMap<String, String>,
    private val currentRider: RiderProfile?,
    private val targetOrder: CustomerOrder?,
    private val repository: SharedOrderRepository,
    private val riderDisplayName: MutableState<String>
) {
    suspend fun run() {
        val (liveWatermarked, rLat, rLng) = DeliveryProofAndGpsManager.applyLiveGpsWatermark(context, bitmap, orderId, stageLabel, fallbackLat, fallbackLng)
                        orderPhotoBitmapMap[orderId] = liveWatermarked
                        // A coordinate of exactly 0.0 counts as missing and is replaced by the
                        // fallback, which may itself be null. For example, rLat 0.0 with a null
                        // fallbackLat gives a null finalLat.
                        val finalLat: Double? = if (rLat == 0.0) fallbackLat else rLat
                        val finalLng: Double? = if (rLng == 0.0) fallbackLng else rLng
                        // The stored live GPS text is used only when either final coordinate is
                        // null.
                        val liveLogMsg = formatWatermarkedRiderPhotoSummary(
                            liveWatermarked,
                            stageLabel,
                            finalLat,
                            finalLng,
                            orderLiveGpsMap[orderId]
                        )
                        orderPhotoProofMap[orderId] = liveLogMsg
                        
                        // Send the watermarked photo summary as a rider quick message for the order
                        currentRider?.let { rider ->
                            repository.sendRiderQuickMessage(orderId, rider, liveLogMsg)
                        }
                        
                        // Also post it to the order's live chat
                        targetOrder?.let { order ->
                            val sName = currentRider?.name ?: riderDisplayName.value
                            // The sender name is the rider profile's name when a profile exists,
                            // otherwise the display name state.
                            OrderLiveChatManager.sendChatMessage(context, order, "RIDER", sName, liveLogMsg)
                        }
    }
}

/**
 * One-line summary of a watermarked proof photo: the stage, the photo's pixel size and its GPS.
 * The coordinates show to five decimals when both are known, else the order's stored live GPS
 * entry, else "GPS unavailable".
 */
private fun formatWatermarkedRiderPhotoSummary(
    bitmap: Bitmap,
    stageLabel: String,
    lat: Double?,
    lng: Double?,
    existingGps: String?
): String {
    // The numeric form needs both coordinates. Locale.US keeps a dot as the decimal separator, so
    // 12.3456789 and 77.1 print as "12.34568, 77.10000".
    val gpsNote = if (lat != null && lng != null) {
        "%.5f, %.5f".format(Locale.US, lat, lng)
    } else {
        existingGps ?: "GPS unavailable"
    }
    return "$stageLabel Proof • ${bitmap.width}x${bitmap.height} • 📍 $gpsNote"
}
