/*
 * Customer account record combining suspension state, penalties, wallet and debt balances, and
 * rider-reported behavior.
 */
package com.example.data.model

/**
 * A new profile starts unsuspended with 850.0 INR in its wallet, no debt and a 4.9 rating.
 */
data class CustomerProfile(
    val customerId: String,
    val name: String,
    val mobileNumber: String,
    val email: String = "customer@mail.example",
    val isSuspended: Boolean = false,
    val suspensionReason: String? = null,
    val cancellationCount: Int = 0,
    val penaltyAmountInr: Double = 0.0,
    val walletBalanceInr: Double = 850.0,
    val commissionDebtInr: Double = 0.0,
    val behaviorRating: Double = 4.9,
    val lastRiderFeedbackNote: String? = null,
    val customerAtFaultDeliveries: List<CustomerOrder> = emptyList()
)
