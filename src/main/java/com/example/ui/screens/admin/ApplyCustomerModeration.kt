/*
 * Sends a customer suspension or reactivation to the repository. On success, it puts the returned
 * profile into the on-screen customer list and sets a status banner. On failure, neither state is
 * touched.
 */
package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.model.CustomerProfile
import com.example.data.repository.SharedOrderRepository

suspend fun applyCustomerModeration(
    repository: SharedOrderRepository,
    customerId: String,
    suspend: Boolean,
    reason: String,
    resetPenalty: Boolean,
    adminToken: String,
    customersList: MutableState<List<CustomerProfile>>,
    adminActionBanner: MutableState<String>
) {
    val updateRes = repository.moderateCustomerAdmin(customerId, suspend, reason, resetPenalty, adminToken)
    if (updateRes.isSuccess) {
        val updated = updateRes.getOrNull()!!
        // Entries are replaced by matching customerId, so a profile that is not already in the
        // list is not added.
        customersList.value = customersList.value.map { if (it.customerId == updated.customerId) updated else it }
        adminActionBanner.value = if (updated.isSuspended) {
            "Customer ${updated.name} (${updated.customerId}) ID Suspended!"
        } else {
            "Customer ${updated.name} (${updated.customerId}) reactivated."
        }
    }
}
