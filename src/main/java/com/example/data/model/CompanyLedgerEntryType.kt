/*
 * Enumerates ledger entry kinds, each with a display title and a flag saying whether it moves
 * company cash.
 */
package com.example.data.model

enum class CompanyLedgerEntryType(val displayTitle: String, val affectsCompanyCashBalance: Boolean) {
    CUSTOMER_GATEWAY_COLLECTION("Gateway Customer Collection (100% Gross)", true),
    /**
     * Earned commission and rider receivables carry false, so only their later repayment changes
     * cash.
     */
    PLATFORM_COMMISSION_EARNED("Earned Platform Commission (20% Split)", false),
    RIDER_COMMISSION_RECEIVABLE("Rider Commission Receivable (20% Cash/Direct-UPI)", false),
    RIDER_COMMISSION_REPAID("Rider Commission Repayment (Verified)", true),
    GATEWAY_PROCESSING_FEE("Payment Gateway Processing Fee", true),
    CUSTOMER_REFUND("Customer Order Refund", true),
    MANUAL_ADMIN_ADJUSTMENT("Audited Manual Admin Adjustment", true),
    BANK_SETTLEMENT_PAYOUT("Bank Settlement Transfer (UTR)", true)
}
