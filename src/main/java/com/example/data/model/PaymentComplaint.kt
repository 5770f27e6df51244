/*
 * Records a customer's complaint about an order's payment, linking the order, customer and rider
 * to a reason and a resolution status.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * When no createdAt is passed, it is formatted at construction as US-locale day, month and 12-hour
 * time, without a year.
 */
data class PaymentComplaint(
    val complaintId: String,
    val orderId: String,
    val customerId: String,
    val riderId: String = "RIDER-101",
    val riderName: String = "Demo Rider",
    val reason: ComplaintReason = ComplaintReason.QR_MISMATCH,
    val customerDescription: String = "",
    val status: ComplaintResolutionStatus = ComplaintResolutionStatus.OPEN,
    val adminActionNote: String? = null,
    val createdAt: String = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date())
)
