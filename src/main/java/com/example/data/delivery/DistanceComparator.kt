/*
 * Sorts rider evaluations by the upstream comparator first, and breaks its ties by ascending
 * distanceToPickupKm, so the nearer rider wins.
 */
package com.example.data.delivery

import kotlin.comparisons.compareValues

class DistanceComparator<T>(private val upstream: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val res = upstream.compare(a, b)
        if (res != 0) return res
        // Both arguments must be RiderEligibilityEvaluation, or the cast throws.
        return compareValues((a as RiderEligibilityEvaluation).distanceToPickupKm, (b as RiderEligibilityEvaluation).distanceToPickupKm)
    }
}
