/*
 * Holds one order's star rating, behavior tags and comment, with rider and customer names.
 */
package com.example.ui.components

data class CustomerRatingByRider(
    val orderId: String,
    val riderId: String,
    val riderName: String,
    val customerName: String,
    val starRating: Int,
    val behaviorTags: List<String>,
    val comment: String,
    val submittedAt: String
)
