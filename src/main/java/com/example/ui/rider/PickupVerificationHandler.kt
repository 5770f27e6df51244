/*
 * Verifies the pickup of a parcel from the customer. The invoked function checks the OTP and
 * signature input, asks the repository to verify the pickup, stores a pickup proof at the pickup
 * coordinates, sets a new motivation line and a success message, and then triggers a sync.
 * Failures are shown through the same error banner and status text, and an input check that fails
 * returns before the repository is called. Unlike the drop handler, it neither seals the order
 * first nor checks wallet limits.
 */
package com.example.ui.rider

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.data.repository.SharedOrderRepository

/**
 * Pickup verification handler — checks the Pickup OTP and e-Signature, then saves
 * pickup proof and unlocks drop navigation for the rider.
 */
class PickupVerificationHandler(
    private val order: CustomerOrder,
    private val repository: SharedOrderRepository,
    private val isErrorBanner: MutableState<Boolean>,
    private val statusMessage: MutableState<String?>,
    private val currentRider: RiderProfile?,
    private val orderPhotoProofMap: SnapshotStateMap<String, String>,
    private val context: Context,
    private val riderDisplayName: MutableState<String>,
    private val riderPickupMotivationMessage: MutableState<String?>,
) : (String, String, String) -> Unit {
    override fun invoke(enteredOtp: String, senderName: String, signatureSvg: String) {
        com.example.security.OrderAlertSoundManager.stopOrderAlert()
        val isPrepaid = order.paymentMethod != com.example.data.model.CustomerPaymentMethod.CASH_ON_DELIVERY
        // Prepaid orders use the typed digits only; cash orders use the order's pickupOtp and
        // ignore what was typed.
        val otpToVerify = if (isPrepaid) enteredOtp.filter { it.isDigit() }.trim() else order.pickupOtp
        // Any four or more digits pass this check; whether they match is left to the repository.
        if (isPrepaid && otpToVerify.length < 4) {
            isErrorBanner.value = true
            statusMessage.value = "Enter the 4-digit Pickup OTP from customer."
            return
        }
        if (signatureSvg.isBlank()) {
            isErrorBanner.value = true
            statusMessage.value = "Customer Pickup Digital Signature is required."
            return
        }

        // assignedRiderId is passed even when it is null.
        val pickupResult = repository.verifyPickupOtpByRider(order.orderId, otpToVerify, order.assignedRiderId)
        if (pickupResult.isSuccess) {
            val sdfTimeStr = java.text.SimpleDateFormat("dd MMM yyyy, hh:mm a", java.util.Locale.US).format(java.util.Date())
            // The photo fields fall back to fixed markers when no photo is stored for this order
            // id, and the sender name falls back to the customer name.
            com.example.data.model.OrderProofRegistry.savePickupProof(
                com.example.data.model.PickupProof(
                    orderId = order.orderId,
                    riderId = order.assignedRiderId ?: currentRider?.riderId.orEmpty(),
                    riderName = order.assignedRiderName ?: riderDisplayName.value,
                    packagePhotoUrl = orderPhotoProofMap[order.orderId] ?: "pickup_verified",
                    packagePhotoSummary = orderPhotoProofMap[order.orderId] ?: "Pickup Verified & Customer e-Signed",
                    senderName = senderName.ifBlank { order.customerName },
                    senderSignatureSvg = signatureSvg,
                    verifiedOtp = otpToVerify,
                    latitude = order.pickupAddress.lat,
                    longitude = order.pickupAddress.lng,
                    capturedAt = sdfTimeStr
                )
            )
            isErrorBanner.value = false
            // A new line is drawn on each successful pickup; archiving the order clears it.
            riderPickupMotivationMessage.value = com.example.ui.components.MotivationAndPromoManager.nextRiderPickupMotivation()
            statusMessage.value = "✅ Parcel Picked Up & Signed! Drop Navigation is now UNLOCKED."
            // Sync runs after the banner, motivation and status states are updated.
            com.example.data.cloud.MultiPhoneLiveSyncManager.triggerImmediateSync(context)
        }
        // On failure the exception's message becomes the status text; on success this block does
        // nothing.
        pickupResult.exceptionOrNull()?.let {
            isErrorBanner.value = true
            statusMessage.value = it.message
        }
    }
}
