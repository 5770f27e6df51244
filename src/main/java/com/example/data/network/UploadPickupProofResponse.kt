/*
 * Holds the reply to a pickup-proof upload; the proof itself defaults to null when the reply
 * carries none.
 */
package com.example.data.network

import com.example.data.model.PickupProof

data class UploadPickupProofResponse(
    val success: Boolean,
    val orderId: String,
    val status: String,
    val pickupProof: PickupProof? = null,
    val message: String
)
