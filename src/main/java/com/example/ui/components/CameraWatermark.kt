/*
 * Stamps a captured delivery photo with a live GPS watermark, puts the stamped bitmap into Compose
 * state, and writes a drop-off summary that shows the coordinates.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.model.CustomerOrder
import java.util.Locale

private suspend fun applyCameraWatermark(
    context: Context,
    bitmap: Bitmap,
    order: CustomerOrder,
    initLat: Double?,
    initLng: Double?,
    capturedBitmap: MutableState<Bitmap?>,
    deliveryPhotoSummary: MutableState<String>
) {
    // initLat and initLng go in as fallbacks, and the returned triple is split into the stamped
    // bitmap and two coordinates.
    val (watermarkedBmp, resolvedLat, resolvedLng) = DeliveryProofAndGpsManager.applyLiveGpsWatermark(
        context = context,
        sourceBitmap = bitmap,
        orderId = order.orderId,
        stageLabel = "Delivery",
        fallbackLat = initLat,
        fallbackLng = initLng
    )
    capturedBitmap.value = watermarkedBmp
    
    // Only the exact pair 0.0, 0.0 counts as missing GPS. Locale.US keeps a dot as the decimal
    // separator, so 12.9716, 77.5946 shows as "12.97160, 77.59460".
    val gpsNote = if (resolvedLat == 0.0 && resolvedLng == 0.0) {
        "GPS Unavailable"
    } else String.format(Locale.US, "%.5f, %.5f", resolvedLat, resolvedLng)
    deliveryPhotoSummary.value = "Drop-off Proof • 📍 $gpsNote"
}
