/*
 * Records one parcel stage change by an actor, with an optional proof note and coordinates; the
 * timestamp defaults to the instance's creation time.
 */
package com.example.data.delivery

data class ParcelTransitionAuditEntry(
    val orderId: String,
    val fromStage: ParcelDeliveryStage,
    val toStage: ParcelDeliveryStage,
    val actorRole: DeliveryActorRole,
    val actorId: String,
    val proofNote: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val timestampEpochMs: Long = System.currentTimeMillis()
)
