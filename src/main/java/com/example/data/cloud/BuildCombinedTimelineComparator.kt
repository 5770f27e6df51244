/*
 * Comparator keyed only on createdAtEpochMs, with no secondary key, so equal times compare as
 * zero.
 */
package com.example.data.cloud

import kotlin.comparisons.compareValues

/** Orders timeline events oldest first. */
class BuildCombinedTimelineComparator : Comparator<OrderTimelineEvent> {
    /**
     * compareValues gives ascending order without the overflow that subtracting timestamps could
     * cause.
     */
    override fun compare(a: OrderTimelineEvent, b: OrderTimelineEvent): Int =
        compareValues(a.createdAtEpochMs, b.createdAtEpochMs)
}
