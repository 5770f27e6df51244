/*
 * Comparator keyed only on updatedAtEpochMs, so coupons with equal times compare as zero.
 */
package com.example.data.cloud

import kotlin.comparisons.compareValues

/** Orders coupons most recently updated first. */
class MergeServerPromoCouponsComparator : Comparator<AdminPromoCoupon> {
    /**
     * Arguments are swapped into compareValues, so larger timestamps sort ahead.
     */
    override fun compare(a: AdminPromoCoupon, b: AdminPromoCoupon): Int =
        compareValues(b.updatedAtEpochMs, a.updatedAtEpochMs)
}
