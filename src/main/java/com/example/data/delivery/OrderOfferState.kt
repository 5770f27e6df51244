package com.example.data.delivery

/**
 * An order's current offer to a rider, awaiting the rider's response.
 */
data class OrderOfferState(
    val orderId: String,
    val offeredRiderId: String,
    val offeredRiderName: String,
    val offeredRiderPhone: String,
    val offeredRiderVehicle: String,
    val offerCreatedAtEpochMs: Long,
    val offerExpiresAtEpochMs: Long,
    val attemptNumber: Int,
    val rejectedOrTimedOutRiderIds: List<String>,
    val statusNote: String
)
