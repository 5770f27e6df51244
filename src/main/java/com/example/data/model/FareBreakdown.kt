/*
 * Holds one fare split as preformatted strings, with only distance numeric and pricingNote
 * defaulting to empty.
 */
package com.example.data.model

data class FareBreakdown(
    val distance: Double,
    val distanceCharge: String,
    val weightCharge: String,
    val otherFees: String,
    val platformCommission: String,
    val riderEarning: String,
    val totalAmount: String,
    val pricingNote: String = ""
)
