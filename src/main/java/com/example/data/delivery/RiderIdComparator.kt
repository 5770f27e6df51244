/*
 * Keeps the upstream order and breaks its remaining ties by riderId in natural ascending order.
 */
package com.example.data.delivery

import kotlin.comparisons.compareValues

class RiderIdComparator<T>(private val upstream: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val res = upstream.compare(a, b)
        if (res != 0) return res
        // Both arguments must be RiderEligibilityEvaluation, or the cast throws.
        return compareValues((a as RiderEligibilityEvaluation).rider.riderId, (b as RiderEligibilityEvaluation).rider.riderId)
    }
}
