/*
 * Keeps the upstream order and breaks its ties by ascending lastAssignedEpochMs, so the rider with
 * the earliest recorded assignment comes first.
 */
package com.example.data.delivery

import kotlin.comparisons.compareValues

class LastAssignedComparator<T>(private val upstream: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val res = upstream.compare(a, b)
        if (res != 0) return res
        // Both arguments must be RiderEligibilityEvaluation, or the cast throws.
        return compareValues((a as RiderEligibilityEvaluation).lastAssignedEpochMs, (b as RiderEligibilityEvaluation).lastAssignedEpochMs)
    }
}
