/*
 * Choices for filtering the transaction list, each with its label.
 */
package com.example.data.model

enum class WalletTransactionFilter(val label: String) {
    ALL("All"),
    CREDITS("Credits (+)"),
    DEBITS("Debits (-)"),
    COMMISSION("Commission")
}
