/*
 * Exposes a query-snapshot flow as delivery-order lists; each collect call collects the source
 * afresh through a new CustomerOrdersMapCollector.
 */
package com.example.data.cloud

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CustomerOrdersMapFlow(private val source: Flow<QuerySnapshot>) : Flow<List<CloudDeliveryOrder>> {
    override suspend fun collect(collector: FlowCollector<List<CloudDeliveryOrder>>) {
        source.collect(CustomerOrdersMapCollector(collector))
    }
}
