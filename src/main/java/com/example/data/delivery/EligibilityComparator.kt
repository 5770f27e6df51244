package com.example.data.delivery

import kotlin.comparisons.compareValues

// Eligible riders sort before ineligible ones.
class EligibilityComparator<T> : Comparator<Any?> {
    /**
     * The arguments are swapped, so true (eligible) ranks before false.
     */
    override fun compare(a: Any?, b: Any?) = compareValues((b as RiderEligibilityEvaluation).isEligible, (a as RiderEligibilityEvaluation).isEligible)
}
