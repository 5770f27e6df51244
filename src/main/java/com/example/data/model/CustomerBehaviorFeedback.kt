/*
 * Ties a customer rating and note to one order and rider.
 */
package com.example.data.model

data class CustomerBehaviorFeedback(
    val feedbackId: String,
    val orderId: String,
    val customerId: String,
    val riderId: String,
    val rating: Int = 5,
    val note: String = ""
)
