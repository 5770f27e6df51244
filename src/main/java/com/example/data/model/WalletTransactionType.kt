/*
 * Kinds of wallet ledger entries, each with a display title and whether the entry is a credit by
 * default.
 */
package com.example.data.model

/**
 * isCreditDefault supplies WalletTransaction's isCredit when no value is passed.
 */
enum class WalletTransactionType(val displayTitle: String, val isCreditDefault: Boolean) {
    WALLET_TOP_UP("Wallet Top-Up", true),
    DELIVERY_EARNING_CREDIT("Delivery Earning (80% Split)", true),
    ORDER_PAYMENT_DEBIT("Order Fare Payment", false),
    COMMISSION_DEBT_ACCRUED("Platform Commission (20% COD/Direct-UPI Debt)", false),
    COMMISSION_DEBT_SETTLED("Commission Debt Repaid", false),
    REFUND_CREDIT("Order Refund / Cashback", true)
}
