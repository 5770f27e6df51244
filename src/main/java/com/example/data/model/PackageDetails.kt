/*
 * Describes a parcel by type, weight text and description, each with a default.
 */
package com.example.data.model

data class PackageDetails(
    val packageType: PackageType = PackageType.DOCUMENTS,
    val weightKg: String = "2.0",
    val description: String = "Important Parcel"
)
