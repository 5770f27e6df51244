/*
 * Comparator keyed only on updatedAtEpochMs; no tie-breaker, so equal times compare as zero.
 */
package com.example.data.cloud

import kotlin.comparisons.compareValues

/** Orders accounts most recently updated first. */
class MergeServerB2bAccountsComparator : Comparator<B2bDukaanAccountRecord> {
    /**
     * Swapping the arguments to compareValues yields descending order without any overflow risk.
     */
    override fun compare(a: B2bDukaanAccountRecord, b: B2bDukaanAccountRecord): Int =
        compareValues(b.updatedAtEpochMs, a.updatedAtEpochMs)
}
