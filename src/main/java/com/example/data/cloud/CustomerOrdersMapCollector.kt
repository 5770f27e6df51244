/*
 * Turns each Firestore query snapshot into a list of CloudDeliveryOrder objects and forwards that
 * list downstream.
 */
package com.example.data.cloud

import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.FlowCollector

class CustomerOrdersMapCollector<T>(private val collector: FlowCollector<List<CloudDeliveryOrder>>) : FlowCollector<T> {
        override suspend fun emit(value: T) {
            // A value that is not a QuerySnapshot throws ClassCastException here.
            val snapshot = value as QuerySnapshot
            // ESTIMATE gives pending server timestamps a local estimate instead of null.
            val list = snapshot.toObjects(CloudDeliveryOrder::class.java, DocumentSnapshot.ServerTimestampBehavior.ESTIMATE)
            collector.emit(list)
        }
    }
