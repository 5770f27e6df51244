/*
 * Holds one rider's eligibility result with an optional reason text, pickup distance, a cargo
 * capacity defaulting to 20.0 kg, and the assignment count, last-assignment time and score used
 * for fairness ranking.
 */
package com.example.data.delivery

import com.example.data.model.RiderProfile

data class RiderEligibilityEvaluation(
    val rider: RiderProfile,
    val isEligible: Boolean,
    val ineligibilityReason: String? = null,
    val distanceToPickupKm: Double = 0.0,
    val maxCargoCapacityKg: Double = 20.0,
    val fairAssignedCount: Int = 0,
    val lastAssignedEpochMs: Long = 0L,
    val fairnessRankScore: Double = 0.0
)
