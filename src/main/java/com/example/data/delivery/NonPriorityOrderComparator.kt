package com.example.data.delivery

import com.example.data.model.CustomerOrder
import kotlin.comparisons.compareValues

// Orders other than QD-7001 sort before QD-7001.
class NonPriorityOrderComparator<T> : Comparator<Any?> {
    /**
     * The arguments are swapped, so true (any other orderId) ranks first.
     */
    override fun compare(a: Any?, b: Any?) = compareValues((b as CustomerOrder).orderId != "QD-7001", (a as CustomerOrder).orderId != "QD-7001")
}
