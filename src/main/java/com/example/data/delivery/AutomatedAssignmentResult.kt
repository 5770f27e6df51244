/*
 * Holds what one automated assignment attempt produced for an order, with optional rider, offer
 * state, ranked candidates and message.
 */
package com.example.data.delivery

import com.example.data.model.RiderProfile

data class AutomatedAssignmentResult(
    val orderId: String,
    val outcome: AssignmentOutcome,
    val assignedRider: RiderProfile? = null,
    val offeredState: OrderOfferState? = null,
    val rankedCandidates: List<RiderEligibilityEvaluation> = emptyList(),
    val message: String,
    val duplicateTriggerIgnored: Boolean = false
)
