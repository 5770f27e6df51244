package com.example.data.cloud

import kotlin.comparisons.compareValues

/** Orders COD settlements most recently updated first. */
class MergeServerCodSettlementsComparator : Comparator<RiderCodSettlementRecord> {
    /**
     * Arguments swapped to sort descending; compareValues avoids subtraction overflow on Long.
     */
    override fun compare(a: RiderCodSettlementRecord, b: RiderCodSettlementRecord): Int =
        compareValues(b.updatedAtEpochMs, a.updatedAtEpochMs)
}
