/*
 * Bundles a rider's id, name, mobile number and vehicle plate.
 */
package com.example.ui.components

data class BackupRiderCandidate(
    val riderId: String,
    val name: String,
    val mobileNumber: String,
    val vehiclePlate: String
)
