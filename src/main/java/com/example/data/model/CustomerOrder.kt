/*
 * Holds one delivery order as an immutable value: route, package, vehicle, status, fare split kept
 * as strings, handover codes, rider assignment, complaint and chat state, and payment verification
 * fields. Most fields have defaults, so a new order needs only its id, both addresses, package
 * details, vehicle type and the three amounts.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Updates are made with copy(), which passes the current values through, so createdAt and placedAt
 * keep the time of first construction instead of being restamped; equality compares every field,
 * including the message and rejection lists.
 */
data class CustomerOrder(
    val orderId: String,
    val customerId: String = "CUST-1001",
    val customerName: String = "Demo Customer",
    val customerPhone: String = "5550001234",
    val pickupAddress: AddressDetails,
    val dropAddress: AddressDetails,
    val packageDetails: PackageDetails,
    val vehicleType: VehicleType,
    val orderStatus: OrderStatus = OrderStatus.SEARCHING_RIDER,
    val totalAmount: String,
    val platformCommission: String,
    val riderEarning: String,
    val distanceKm: Double = 5.0,
    val pickupOtp: String = "4821",
    val deliveryOtp: String = "9314",
    val assignedRiderId: String? = null,
    val assignedRiderName: String? = null,
    val assignedRiderPhone: String? = null,
    val assignedRiderVehicle: String? = null,
    val activeComplaint: PaymentComplaint? = null,
    val customerBehaviorFeedback: CustomerBehaviorFeedback? = null,
    val riderMessages: List<RiderChatMessage> = emptyList(),
    val latestRiderQuickNote: String? = null,
    // Riders that have rejected this order
    val rejectedByRiderIds: List<String> = emptyList(),
    val fareSeal: String = "",
    val pricingConfigVersion: Int = 1,
    val candidateRiderId: String? = null,
    val candidateRiderName: String? = null,
    val autoMatchedByBackend: Boolean = false,
    val idempotencyKey: String = "",
    // Payment verification
    val paymentMethod: CustomerPaymentMethod = CustomerPaymentMethod.CASH_ON_DELIVERY,
    val paymentStatus: PaymentVerificationStatus = PaymentVerificationStatus.UNPAID_CASH_DUE,
    val selectedUpiApp: UpiAppOption? = null,
    val gatewayOrderId: String? = null,
    val gatewayPaymentId: String? = null,
    val isPaidToCompany: Boolean = false,
    val createdAt: String = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date()),
    // Epoch milliseconds at construction; unlike createdAt, it sorts chronologically.
    val placedAt: Long = System.currentTimeMillis()
)
