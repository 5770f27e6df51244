/*
 * Settlement states of a wallet transaction, each with a display label.
 */
package com.example.data.model

enum class WalletTransactionStatus(val displayLabel: String) {
    VERIFIED("Verified"),
    PENDING("Pending"),
    FAILED("Failed"),
    REFUNDED("Refunded")
}
