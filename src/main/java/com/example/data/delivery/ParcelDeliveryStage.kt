/*
 * Maps parcel delivery stages between stored Firestore status strings, the core OrderStatus enum
 * and UI text. Each constant carries its labels plus a step index and a progress fraction that
 * rises by 0.25 per step. nextAllowedStage defines a strict linear chain, and canTransitionTo
 * accepts only that one next stage. The companion parses stored or core statuses back into stages,
 * falling back to PENDING for unknown, null or cancelled values.
 */
package com.example.data.delivery

import com.example.data.model.OrderStatus

/**
 * Parcel delivery lifecycle with its Firestore status values.
 *
 * Stages advance in one order:
 * PENDING -> ASSIGNED -> IN_TRANSIT -> DELIVERED.
 */
enum class ParcelDeliveryStage(
    val firestoreStatus: String,
    val displayLabel: String,
    val customerSummary: String,
    val riderActionLabel: String,
    val stepIndex: Int,
    val progressFraction: Float
) {
    /**
     * The stored value PENDING_ASSIGNMENT differs from the constant name; fromFirestoreStatus
     * accepts both spellings.
     */
    PENDING(
        firestoreStatus = "PENDING_ASSIGNMENT",
        displayLabel = "Pending",
        customerSummary = "Waiting for an available rider partner to accept your parcel.",
        riderActionLabel = "Assign to Rider",
        stepIndex = 0,
        progressFraction = 0.25F
    ),
    ASSIGNED(
        firestoreStatus = "ASSIGNED",
        displayLabel = "Assigned",
        customerSummary = "Rider assigned and heading to pickup location.",
        riderActionLabel = "Start In-Transit",
        stepIndex = 1,
        progressFraction = 0.5F
    ),
    IN_TRANSIT(
        firestoreStatus = "IN_TRANSIT",
        displayLabel = "In-Transit",
        customerSummary = "Parcel picked up and on the way to destination.",
        riderActionLabel = "Mark Delivered",
        stepIndex = 2,
        progressFraction = 0.75F
    ),
    DELIVERED(
        firestoreStatus = "DELIVERED",
        displayLabel = "Delivered",
        customerSummary = "Parcel delivered and verified at destination.",
        riderActionLabel = "Completed",
        stepIndex = 3,
        progressFraction = 1F
    );

    fun nextAllowedStage(): ParcelDeliveryStage? {
        return when (this) {
            PENDING -> ASSIGNED
            ASSIGNED -> IN_TRANSIT
            IN_TRANSIT -> DELIVERED
            DELIVERED -> null
        }
    }

    /**
     * Only the single next stage passes, so PENDING to IN_TRANSIT, a stage to itself, and anything
     * from DELIVERED (whose next is null) all return false.
     */
    fun canTransitionTo(target: ParcelDeliveryStage): Boolean {
        return target == nextAllowedStage()
    }

    /**
     * Round trips lose detail: ARRIVED_AT_PICKUP maps to ASSIGNED, which returns RIDER_ASSIGNED.
     */
    fun toCoreOrderStatus(): OrderStatus {
        return when (this) {
            PENDING -> OrderStatus.SEARCHING_RIDER
            ASSIGNED -> OrderStatus.RIDER_ASSIGNED
            IN_TRANSIT -> OrderStatus.IN_TRANSIT
            DELIVERED -> OrderStatus.DELIVERED
        }
    }

    companion object {
        fun fromFirestoreStatus(rawStatus: String?): ParcelDeliveryStage {
            // Uppercasing makes matching case-insensitive, so "picked_up" gives IN_TRANSIT; a null
            // status skips the call and lands in the else branch as PENDING.
            return when (rawStatus?.uppercase()) {
                "PENDING_ASSIGNMENT" -> PENDING
                "PENDING" -> PENDING
                "SEARCHING_RIDER" -> PENDING
                "ASSIGNED" -> ASSIGNED
                "RIDER_ASSIGNED" -> ASSIGNED
                "ARRIVED_AT_PICKUP" -> ASSIGNED
                "IN_TRANSIT" -> IN_TRANSIT
                "PICKED_UP" -> IN_TRANSIT
                "DELIVERED" -> DELIVERED
                else -> PENDING
            }
        }

        /**
         * With no else branch, a new OrderStatus constant must be mapped here before this
         * compiles.
         */
        fun fromCoreOrderStatus(status: OrderStatus): ParcelDeliveryStage {
            return when (status) {
                OrderStatus.SEARCHING_RIDER -> PENDING
                OrderStatus.RIDER_ASSIGNED -> ASSIGNED
                OrderStatus.ARRIVED_AT_PICKUP -> ASSIGNED
                OrderStatus.PICKED_UP -> IN_TRANSIT
                OrderStatus.IN_TRANSIT -> IN_TRANSIT
                OrderStatus.DELIVERED -> DELIVERED
                OrderStatus.CANCELLED -> PENDING
            }
        }
    }
}
