/*
 * The two wallet owner kinds, customer and rider, with display titles.
 */
package com.example.data.model

enum class WalletAccountRole(val displayTitle: String) {
    CUSTOMER("Customer Wallet"),
    RIDER("Rider Partner Wallet")
}
