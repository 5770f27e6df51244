package com.example.ui.screens.admin

import androidx.compose.runtime.MutableState
import com.example.data.repository.SharedOrderRepository
import java.util.Locale

/**
 * Settles pending gateway funds to the bank and reports the settled amount, destination account
 * and UTR (or the failure message) in the admin action banner.
 */
internal suspend fun settleGatewayFundsToBank(
    repository: SharedOrderRepository,
    adminToken: String,
    adminActionBanner: MutableState<String>
) {
    val result = repository.settlePendingGatewayFundsToBankAdmin(
        adminToken = adminToken,
        settlementNote = "Scheduled Nodal Gateway -> Bank Settlement"
    )
    // Paise are divided by 100 and formatted with Locale.US, so 123456 paise shows as 1234.56 with
    // a dot separator whatever the device locale.
    result.onSuccess { ref ->
        val netStr = String.format(Locale.US, "%.2f", ref.netSettledToBankPaise / 100.0)
        adminActionBanner.value =
            "✓ Settled ₹$netStr to ${ref.destinationBankAccount} (UTR: ${ref.utrNumber})"
    }
    // An error without a message still gets a fixed fallback banner text.
    result.onFailure { err ->
        adminActionBanner.value = err.message ?: "Bank settlement failed"
    }
}
