/*
 * Completes a delivery through the rider repository, sending the verified OTP, photo, signature,
 * recipient name and any cash collected, then reports the outcome through Compose state and a
 * callback. The private submitDeliveryProof does the work. The internal wrapper below passes its
 * parameters through unchanged and in the same order. isSubmitting is cleared once the repository
 * returns, before either outcome is handled.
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
    // Strips the rupee sign and thousands commas before parsing, e.g. "₹1,250.50" gives 1250.5;
    // any text that still fails to parse earns 0.0. Only a cash order has a collected amount.
    val earningAmount = if (order.paymentMethod != com.example.data.model.CustomerPaymentMethod.CASH_ON_DELIVERY) 0.0 else order.totalAmount.replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0
    // When the order has no assigned rider, the fixed ID and name below are sent instead. A blank
    // photo summary becomes a default text, and the recipient name is trimmed of surrounding
    // spaces.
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
    // Cleared before the result is checked, so the submitting state ends whether the repository
    // reports success or failure.
    isSubmitting.value = false
    // A success hands the returned proof to onDeliveryConfirmed, and a failure only sets
    // errorMessage. That message can be null when the exception carries none.
    result.getOrNull()?.let { proof ->
        onDeliveryConfirmed(proof)
    }
    result.exceptionOrNull()?.let { err ->
        errorMessage.value = err.message
    }
}

/** The delivery proof upload for the rider screen; the upload itself is submitDeliveryProof above. */
internal suspend fun submitRiderDeliveryProof(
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
) = submitDeliveryProof(
    order, riderRepository, verifiedOtp, signatureSvg, deliveryPhotoUrl, deliveryPhotoSummary,
    recipientName, isSubmitting, onDeliveryConfirmed, errorMessage
)
