/*
 * Lists an order's payment states, each with a display title and a flag marking money verified as
 * collected by the company.
 */
package com.example.data.model

enum class PaymentVerificationStatus(val displayTitle: String, val isVerifiedCompanyCollection: Boolean) {
    UNPAID_CASH_DUE("Cash Due to Rider at Drop", false),
    DIRECT_TO_RIDER_PENDING("Direct-to-Rider UPI Due at Drop", false),
    DIRECT_TO_RIDER_PAID("Paid Directly to Rider (Not Company Funds)", false),
    PENDING_GATEWAY_VERIFICATION("Pending Backend Gateway Verification", false),
    /**
     * This is the only state with the flag set to true; money paid straight to the rider stays
     * false even once paid.
     */
    VERIFIED_PAID_TO_COMPANY("Verified Online Payment (Collected by Company)", true),
    PAYMENT_FAILED("Gateway Payment Failed", false),
    PAYMENT_CANCELLED("Payment Cancelled", false),
    REFUNDED_TO_CUSTOMER("Refunded to Customer", false)
}
