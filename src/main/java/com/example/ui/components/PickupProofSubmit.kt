/*
 * Completes a package pickup through the rider repository with the verified OTP, package photo,
 * sender name and signature. A success goes to onPickupConfirmed, and a failure's message goes to
 * errorMessage.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.model.CustomerOrder
import com.example.data.model.PickupProof
import com.example.data.repository.RiderRepository

internal suspend fun submitPickupProof(
    riderRepository: RiderRepository,
    order: CustomerOrder,
    verifiedOtp: String,
    signatureSvg: String,
    packagePhotoUrl: MutableState<String>,
    packagePhotoSummary: MutableState<String>,
    senderName: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    onPickupConfirmed: (PickupProof) -> Unit,
    errorMessage: MutableState<String?>
) {
    // No cash amount is sent at pickup. A missing rider ID or name falls back to fixed values, a
    // blank summary becomes a default text, and the sender name is trimmed.
    val result = riderRepository.completePickupWithProof(
        orderId = order.orderId,
        riderId = order.assignedRiderId ?: "RIDER-101",
        riderName = order.assignedRiderName ?: "Sample Rider",
        enteredOtp = verifiedOtp,
        packagePhotoUrl = packagePhotoUrl.value,
        packagePhotoSummary = packagePhotoSummary.value.ifBlank { "Live Camera Package Photo Verified" },
        senderName = senderName.value.trim(),
        senderSignatureSvg = signatureSvg
    )
    // Reset once the repository returns, before either outcome is handled.
    isSubmitting.value = false
    result.getOrNull()?.let { pickupProof ->
        onPickupConfirmed(pickupProof)
    }
    result.exceptionOrNull()?.let { err ->
        errorMessage.value = err.message
    }
}
