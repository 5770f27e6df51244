/*
 * Which end of an order navigation heads for, with a label.
 */
package com.example.ui.rider

enum class RiderNavigationTargetType(val label: String) {
    PICKUP("Customer Pickup Location"),
    DROP("Customer Drop Location")
}
