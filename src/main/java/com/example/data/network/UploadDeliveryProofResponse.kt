/*
 * Carries the answer to a delivery proof upload; deliveryProof stays null unless the sender
 * supplies it.
 */
package com.example.data.network

import com.example.data.model.DeliveryProof

data class UploadDeliveryProofResponse(
    val success: Boolean,
    val orderId: String,
    val status: String,
    val deliveryProof: DeliveryProof? = null,
    val message: String
)
