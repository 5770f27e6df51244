/*
 * Holds one snapshot of a wallet screen, with money kept as whole paise in Longs and rupee values
 * and display strings worked out again on each read. Because it is a data class, updates go
 * through copy and the derived properties follow the new fields. netAvailablePaise is its own
 * field and is not computed from the balance or the debt.
 */
package com.example.ui.wallet

import com.example.data.model.WalletAccountRole
import com.example.data.model.WalletTransaction
import com.example.data.model.WalletTransactionFilter
import java.util.Locale

data class WalletUiState(
    val accountId: String = "RIDER-101",
    val accountName: String = "Arjun Mehta",
    val accountRole: WalletAccountRole = WalletAccountRole.RIDER,
    val balancePaise: Long = 148_000L,
    val commissionDebtPaise: Long = 9_000L,
    val maxCommissionDebtPaise: Long = 15_000L,
    val netAvailablePaise: Long = 139_000L,
    val totalCreditsPaise: Long = 0L,
    val totalDebitsPaise: Long = 0L,
    val minRequiredBalanceInr: Double = 100.0,
    val selectedFilter: WalletTransactionFilter = WalletTransactionFilter.ALL,
    val transactions: List<WalletTransaction> = emptyList(),
    val allTransactionsCount: Int = 0,
    val statusMessage: String? = null,
    val isError: Boolean = false
) {
    val balanceInr: Double get() = balancePaise / 100.0
    val commissionDebtInr: Double get() = commissionDebtPaise / 100.0
    val maxCommissionDebtInr: Double get() = maxCommissionDebtPaise / 100.0
    /**
     * Clamped at zero: a debt of 9,000 against a cap of 15,000 gives 6,000 paise, and a debt of
     * 16,000 gives 0 rather than -1,000.
     */
    val remainingDebtCapacityPaise: Long get() = (maxCommissionDebtPaise - commissionDebtPaise).coerceAtLeast(0)
    /**
     * The check is strictly greater, so a debt equal to the cap is not over the limit.
     */
    val isOverCommissionDebtLimit: Boolean get() = commissionDebtPaise > maxCommissionDebtPaise
    val netAvailableInr: Double get() = netAvailablePaise / 100.0

    /**
     * Locale.US keeps a dot as the decimal separator on every device, and no grouping is applied,
     * so 148,000 paise prints as "₹1480.00".
     */
    val formattedBalance: String get() = String.format(Locale.US, "₹%.2f", balanceInr)
    val formattedCommissionDebt: String get() = String.format(Locale.US, "₹%.2f", commissionDebtInr)
    val formattedMaxCommissionDebt: String get() = String.format(Locale.US, "₹%.2f", maxCommissionDebtInr)
    val formattedRemainingDebtCapacity: String get() = String.format(Locale.US, "₹%.2f", remainingDebtCapacityPaise / 100.0)
    val formattedNetAvailable: String get() = String.format(Locale.US, "₹%.2f", netAvailableInr)
    /**
     * The sign is fixed text in the pattern and does not come from the value.
     */
    val formattedTotalCredits: String get() = String.format(Locale.US, "+₹%.2f", totalCreditsPaise / 100.0)
    val formattedTotalDebits: String get() = String.format(Locale.US, "-₹%.2f", totalDebitsPaise / 100.0)
    val hasCommissionDebt: Boolean get() = commissionDebtPaise > 0L
}
