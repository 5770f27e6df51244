package com.example.ui.screens

/** Summary of a completed delivery, with fields already formatted for display. */
internal data class PastCompletedDeliverySummaryItem(
    val orderId: String,
    val dateFormatted: String,
    val costInr: Int,
    val vehicleLabel: String,
    val pickupSummary: String,
    val dropSummary: String,
    val riderName: String,
    val riderId: String,
    val distanceKm: Double,
)
