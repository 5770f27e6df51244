/*
 * Hands each list the flow emits, empty ones included, to
 * QuickDeliveryOperationsManager.mergeB2bAccountsFromCloud with the Context given at construction;
 * it keeps no state of its own.
 */
package com.example.ui.auth

import android.content.Context
import com.example.data.cloud.CloudB2bDukaanAccount
import com.example.data.cloud.QuickDeliveryOperationsManager
import kotlinx.coroutines.flow.FlowCollector

internal class B2bAccountsMerger(
    private val context: Context
) : FlowCollector<List<CloudB2bDukaanAccount>> {
    override suspend fun emit(value: List<CloudB2bDukaanAccount>) {
        QuickDeliveryOperationsManager.mergeB2bAccountsFromCloud(context, value)
    }
}
