/*
 * Immutable record that groups one customer's contact details, login-session and saved-to-storage
 * flags, default pickup and drop addresses with their landmarks and coordinate strings, and their
 * order list.
 */
package com.example.ui.components

import com.example.data.model.CustomerOrder

internal data class AdminCustomerMasterRecord(
    val customerId: String,
    val customerName: String,
    val customerPhone: String,
    val customerEmail: String,
    val isLoggedInSession: Boolean,
    val isStorageSaved: Boolean,
    val defaultPickupAddress: String,
    val defaultPickupLandmark: String,
    val defaultDropAddress: String,
    val defaultDropLandmark: String,
    val pickupCoords: String,
    val dropCoords: String,
    val customerOrders: List<CustomerOrder>
)
