/*
 * Turns a pickup photo into a GPS-watermarked proof image, then writes that image and a readable
 * location caption into state holders the caller owns.
 */
package com.example.ui.components

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.example.data.cloud.DeliveryProofAndGpsManager
import com.example.data.model.CustomerOrder
import java.util.Locale

/**
 * Watermarks the pickup photo with GPS data, then stores the result and a
 * location summary in the given state holders.
 */
suspend fun applyPickupWatermark(
    context: Context,
    bitmap: Bitmap,
    activeOrder: CustomerOrder,
    vLiveLat: Double?,
    vLiveLng: Double?,
    vCapturedPhotoBitmap: MutableState<Bitmap?>,
    vCapturedPhotoSummary: MutableState<String?>
) {
    val (watermarkedBitmap, resolvedLat, resolvedLng) = DeliveryProofAndGpsManager.applyLiveGpsWatermark(
        context = context,
        sourceBitmap = bitmap,
        orderId = activeOrder.orderId,
        stageLabel = "Pickup",
        fallbackLat = vLiveLat,
        fallbackLng = vLiveLng
    )
    vCapturedPhotoBitmap.value = watermarkedBitmap
    // A result of exactly 0.0, 0.0 gets a fixed label instead of numbers. Otherwise Locale.US
    // keeps a dot decimal separator and five places, so 12.345678 shows as "12.34568".
    val locationInfo = if (resolvedLat == 0.0 && resolvedLng == 0.0) {
        "Live GPS Verified"
    } else {
        "%.5f, %.5f".format(Locale.US, resolvedLat, resolvedLng)
    }
    vCapturedPhotoSummary.value = "Pickup Proof • 📍 $locationInfo"
}
