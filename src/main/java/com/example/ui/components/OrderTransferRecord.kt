/*
 * Holds one handover of an order between riders, with the receiving rider's contact and vehicle
 * details.
 */
package com.example.ui.components

data class OrderTransferRecord(
    val orderId: String,
    val fromRiderId: String,
    val toRiderId: String,
    val toRiderName: String,
    val toRiderMobile: String,
    val toRiderVehiclePlate: String,
    val reason: String,
    val transferredAt: String
)
