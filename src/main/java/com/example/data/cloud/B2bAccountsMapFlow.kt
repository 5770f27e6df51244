/*
 * Exposes a query-snapshot flow as account lists; each collect call collects the source afresh
 * through a new B2bAccountsMapCollector.
 */
package com.example.data.cloud

import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class B2bAccountsMapFlow(private val source: Flow<QuerySnapshot>) : Flow<List<CloudB2bDukaanAccount>> {
    override suspend fun collect(collector: FlowCollector<List<CloudB2bDukaanAccount>>) {
        source.collect(B2bAccountsMapCollector(collector))
    }
}
