/*
 * Lists the stages a delivery order moves through, each paired with the title text shown for it.
 */
package com.example.data.model

enum class OrderStatus(val displayTitle: String) {
    SEARCHING_RIDER("Searching for Rider"),
    RIDER_ASSIGNED("Rider Assigned"),
    ARRIVED_AT_PICKUP("Rider at Pickup"),
    PICKED_UP("Parcel Picked Up"),
    IN_TRANSIT("In Transit to Drop"),
    DELIVERED("Delivered & Settled"),
    CANCELLED("Cancelled")
}
