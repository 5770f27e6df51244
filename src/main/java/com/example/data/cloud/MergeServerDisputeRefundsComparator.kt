package com.example.data.cloud

import kotlin.comparisons.compareValues

/** Orders dispute refunds most recently updated first. */
class MergeServerDisputeRefundsComparator : Comparator<OrderDisputeRefundRecord> {
    /**
     * Arguments swapped to sort descending; compareValues avoids subtraction overflow on Long.
     */
    override fun compare(a: OrderDisputeRefundRecord, b: OrderDisputeRefundRecord): Int =
        compareValues(b.updatedAtEpochMs, a.updatedAtEpochMs)
}
