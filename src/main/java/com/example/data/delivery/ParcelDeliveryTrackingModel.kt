package com.example.data.delivery

/**
 * Tracking state snapshot for a single parcel delivery order.
 *
 * An immutable snapshot of the delivery context, including customer/address info,
 * assigned rider, proof notes, and the ordered audit history of stage transitions.
 *
 * [currentStage] is the current position in the delivery state machine. [transitionHistory]
 * is the audit log of stage changes applied to this model.
 */
data class ParcelDeliveryTrackingModel(
    /** Unique identifier for this delivery order. */
    val orderId: String,

    /** Human-readable order code. */
    val orderCode: String,

    /** Customer display name for this order. */
    val customerName: String,

    /** Pickup address text for this parcel. */
    val pickupAddress: String,

    /** Drop address text for this parcel. */
    val dropAddress: String,

    /** Current position in the delivery state machine. Defaults to [ParcelDeliveryStage.PENDING]. */
    val currentStage: ParcelDeliveryStage = ParcelDeliveryStage.PENDING,

    /** Assigned rider's identifier, if assigned. */
    val assignedRiderId: String? = null,

    /** Assigned rider's display name, if assigned. */
    val assignedRiderName: String? = null,

    /** Free-form note captured as proof of pickup. */
    val pickupProofNote: String? = null,

    /** Free-form note captured as proof of delivery. */
    val deliveryProofNote: String? = null,

    /** Latest reported latitude, if available. */
    val lastKnownLat: Double? = null,

    /** Latest reported longitude, if available. */
    val lastKnownLng: Double? = null,

    /** Epoch-millisecond timestamp of the last update applied to this model. */
    val updatedAtEpochMs: Long = System.currentTimeMillis(),

    /** Ordered audit history of stage transitions applied to this model. */
    val transitionHistory: List<ParcelTransitionAuditEntry> = emptyList()
) {
    /** True when the parcel has reached the [ParcelDeliveryStage.DELIVERED] stage. */
    val isTerminal: Boolean
        get() = currentStage == ParcelDeliveryStage.DELIVERED

    /** The stage allowed after [currentStage]. */
    val nextStage: ParcelDeliveryStage?
        get() = currentStage.nextAllowedStage()
}
