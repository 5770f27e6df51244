package com.example.data.cloud

import kotlin.comparisons.compareValues

/** Orders withdrawal requests most recently updated first. */
class MergeServerWithdrawalsComparator : Comparator<RiderWithdrawalRequest> {
    /**
     * Arguments swapped to sort descending; compareValues avoids subtraction overflow on Long.
     */
    override fun compare(a: RiderWithdrawalRequest, b: RiderWithdrawalRequest): Int =
        compareValues(b.updatedAtEpochMs, a.updatedAtEpochMs)
}
