/*
 * Holds one customer's rating, compliments and comment on a rider for one order, with the tip
 * defaulting to zero when none is given.
 */
package com.example.ui.components

data class RiderDeliveryFeedback(
    val orderId: String,
    val riderId: String,
    val riderName: String,
    val customerName: String,
    val starRating: Int,
    val complimentTags: List<String>,
    val comment: String,
    val submittedAt: String,
    val tipAmountInr: Int = 0
)
