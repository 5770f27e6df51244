/*
 * Completes a delivery through the rider repository and reports the result through Compose state
 * and a callback. It follows the same steps as the delivery submission elsewhere in this package,
 * except for how the cash amount is chosen.
 */
package com.example.ui.components

import androidx.compose.runtime.MutableState
import com.example.data.model.CustomerOrder
import com.example.data.model.DeliveryProof
import com.example.data.repository.RiderRepository

private suspend fun submitDeliveryProof(
    order: CustomerOrder,
    riderRepository: RiderRepository,
    verifiedOtp: String,
    signatureSvg: String,
    deliveryPhotoUrl: MutableState<String>,
    deliveryPhotoSummary: MutableState<String>,
    recipientName: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    onDeliveryConfirmed: (DeliveryProof) -> Unit,
    errorMessage: MutableState<String?>
) {
    // The parsed total is sent as collected cash for every payment method, with no
    // cash-on-delivery check. For example, "₹1,250.50" gives 1250.5, and text that still fails to
    // parse gives 0.0.
    val earningAmount = order.totalAmount.replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0
    // A missing rider ID or name falls back to fixed values, and a blank photo summary falls back
    // to a default text.
    val result = riderRepository.completeDeliveryWithProof(
        orderId = order.orderId,
        riderId = order.assignedRiderId ?: "RIDER-101",
        riderName = order.assignedRiderName ?: "Sample Rider",
        enteredOtp = verifiedOtp,
        deliveryPhotoUrl = deliveryPhotoUrl.value,
        deliveryPhotoSummary = deliveryPhotoSummary.value.ifBlank { "Live Camera Drop Photo Verified" },
        recipientName = recipientName.value.trim(),
        recipientSignatureSvg = signatureSvg,
        codAmountCollectedInr = earningAmount
    )
    // Cleared before the result is examined, so both outcomes end the submitting state.
    isSubmitting.value = false
    result.getOrNull()?.let { proofDocument ->
        onDeliveryConfirmed(proofDocument)
    }
    result.exceptionOrNull()?.let { error ->
        errorMessage.value = error.message
    }
}
