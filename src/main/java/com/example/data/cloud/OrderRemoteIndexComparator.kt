/*
 * Sorts customer orders by their position in a remote index map.
 */
package com.example.data.cloud

import com.example.data.model.CustomerOrder

import java.util.Comparator

import kotlin.comparisons.compareValues

class OrderRemoteIndexComparator(private val remoteIndexById: Map<String, Int>) : Comparator<CustomerOrder> {
    override fun compare(a: CustomerOrder, b: CustomerOrder): Int {
        // Orders missing from the map get Int.MAX_VALUE, so they sort after all indexed ones.
        val ia = remoteIndexById[a.orderId] ?: Int.MAX_VALUE
        val ib = remoteIndexById[b.orderId] ?: Int.MAX_VALUE
        return compareValues(ia, ib)
    }
}
