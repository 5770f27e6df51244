/*
 * Holds one rider's identity, vehicle, insurance, bank and personal details as a single immutable
 * value, with every field kept as plain text and no checks applied.
 */
package com.example.ui.components

/**
 * As a data class it compares, hashes and copies by all its fields, so updating one detail means
 * calling copy with that field changed.
 */
data class RiderCompleteDocumentVault(
    val riderId: String,
    val aadhaarNumber: String,
    val aadhaarStatus: String,
    val panNumber: String,
    val panStatus: String,
    val drivingLicenseNumber: String,
    val dlExpiryDate: String,
    val dlRtoOffice: String,
    val rcNumberPlate: String,
    val rcChassisNumber: String,
    val rcEngineNumber: String,
    val rcFitnessValidTill: String,
    val insurancePolicyNumber: String,
    val insuranceProvider: String,
    val insuranceValidTill: String,
    val pucCertificateNumber: String,
    val bankName: String,
    val bankAccountNumber: String,
    val bankIfscCode: String,
    val upiId: String,
    val bloodGroup: String,
    val emergencyContact: String,
    val residentialAddress: String,
    val joiningDate: String,
    val deviceModel: String
)
