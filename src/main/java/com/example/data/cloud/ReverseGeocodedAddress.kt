/*
 * Holds address parts plus one formatted full string, all non-null.
 */
package com.example.data.cloud

data class ReverseGeocodedAddress(
    val houseFlat: String,
    val building: String,
    val areaStreet: String,
    val pinCode: String,
    val landmark: String,
    val formattedFull: String
)
