/*
 * Carries one order's navigation state for the rider map: customer contact, the target's kind and
 * address, and the start and target coordinates.
 */
package com.example.ui.rider

data class ActiveRiderMapNavigationSession(
    val orderId: String,
    val customerName: String,
    val customerPhone: String,
    val targetType: RiderNavigationTargetType,
    val targetAddress: String,
    val targetLandmark: String,
    val startLat: Double,
    val startLng: Double,
    val targetLat: Double,
    val targetLng: Double,
    val isNavigationActive: Boolean = true
)
