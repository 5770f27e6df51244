/*
 * Keeps the upstream comparator's order and breaks its ties by ascending fairAssignedCount, so
 * riders with fewer counted assignments come first.
 */
package com.example.data.delivery

import kotlin.comparisons.compareValues

class FairCountComparator<T>(private val upstream: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val res = upstream.compare(a, b)
        if (res != 0) return res
        // Both arguments must be RiderEligibilityEvaluation, or the cast throws.
        return compareValues((a as RiderEligibilityEvaluation).fairAssignedCount, (b as RiderEligibilityEvaluation).fairAssignedCount)
    }
}
