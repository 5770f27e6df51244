/*
 * Lists the ways a customer can pay, each carrying display text for the UI and two flags saying
 * who collects the money. Gateway constants route funds to the company, while cash and direct UPI
 * go straight to the rider.
 */
package com.example.data.model

/**
 * In every constant here exactly one of the two flags is true, so either flag alone tells the
 * collection route.
 */
enum class CustomerPaymentMethod(
    val displayTitle: String,
    val shortBadge: String,
    val subtitle: String,
    val isCompanyCollectedGateway: Boolean,
    val isDirectToRider: Boolean
) {
    CASH_ON_DELIVERY(
        displayTitle = "Cash on Delivery",
        shortBadge = "Cash (Pay Rider)",
        subtitle = "Customer pays cash directly to the rider at drop",
        isCompanyCollectedGateway = false,
        isDirectToRider = true
    ),
    /**
     * First of four gateway options, all sharing the same true/false flag pair.
     */
    GATEWAY_UPI(
        displayTitle = "UPI (GPay / PhonePe / Paytm)",
        shortBadge = "Online UPI (Gateway)",
        subtitle = "Instant verified UPI payment to Company via Indian Payment Gateway",
        isCompanyCollectedGateway = true,
        isDirectToRider = false
    ),
    GATEWAY_CREDIT_CARD(
        displayTitle = "Credit Card",
        shortBadge = "Credit Card (Gateway)",
        subtitle = "Visa, Mastercard & RuPay Credit Cards via Indian Payment Gateway",
        isCompanyCollectedGateway = true,
        isDirectToRider = false
    ),
    GATEWAY_DEBIT_CARD(
        displayTitle = "Debit Card",
        shortBadge = "Debit Card (Gateway)",
        subtitle = "All Indian Bank RuPay, Visa & Mastercard Debit Cards",
        isCompanyCollectedGateway = true,
        isDirectToRider = false
    ),
    GATEWAY_NET_BANKING(
        displayTitle = "Net Banking",
        shortBadge = "Net Banking (Gateway)",
        subtitle = "SBI, HDFC, ICICI, Axis, Kotak & 40+ Indian Banks",
        isCompanyCollectedGateway = true,
        isDirectToRider = false
    ),
    /**
     * Like cash, this bypasses the company gateway, so both flags match CASH_ON_DELIVERY's.
     */
    DIRECT_RIDER_UPI(
        displayTitle = "Direct-to-Rider UPI",
        shortBadge = "Direct Rider UPI",
        subtitle = "Transfer directly to Rider's verified UPI ID at drop (Not collected by Company)",
        isCompanyCollectedGateway = false,
        isDirectToRider = true
    )
}
