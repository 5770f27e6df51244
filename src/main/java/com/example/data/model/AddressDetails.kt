/*
 * Holds an address with an optional landmark, contact details and coordinates.
 */
package com.example.data.model

data class AddressDetails(
    val fullAddress: String,
    val landmark: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val lat: Double = 12.9716,
    val lng: Double = 77.5946
) {
    fun formattedAddress(): String {
        // An empty or whitespace-only landmark is left out; otherwise "(Near landmark)" is
        // appended after fullAddress.
        return if (landmark.isNotBlank()) {
            "$fullAddress (Near $landmark)"
        } else {
            fullAddress
        }
    }
}
