/*
 * Switches order add-ons and payment choices back to permitted values before checkout. Each add-on
 * whose remote flag is off is set to false. B2B postpaid is cleared unless the flag, an approved
 * account and enough credit all allow it. Cash on delivery is replaced by UPI when the order
 * disallows it. Options are only ever turned off or swapped here, never turned on.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.example.data.cloud.AdminRemoteFeatureFlags
import com.example.data.cloud.B2bDukaanAccountRecord
import com.example.data.model.CustomerPaymentMethod

internal suspend fun applyRemoteFeatureFlagsToOrderOptions(
    approvedB2bAccount: B2bDukaanAccountRecord?,
    totalWithTipInr: Double,
    isCodAllowedForOrder: Boolean,
    remoteFlags: State<AdminRemoteFeatureFlags>,
    isScheduledDelivery: MutableState<Boolean>,
    isMultiDropEnabled: MutableState<Boolean>,
    isParcelInsured: MutableState<Boolean>,
    isHelperAdded: MutableState<Boolean>,
    useWalletBonus: MutableState<Boolean>,
    useB2bPostpaid: MutableState<Boolean>,
    selectedPaymentMethod: MutableState<CustomerPaymentMethod>
) {
    val account = approvedB2bAccount
    // Each check writes only when its flag is off, so an option the user enabled stays on while
    // the remote flag allows it.
    if (!remoteFlags.value.scheduledDeliveryEnabled) {
        isScheduledDelivery.value = false
    }
    if (!remoteFlags.value.multiDropEnabled) {
        isMultiDropEnabled.value = false
    }
    if (!remoteFlags.value.parcelInsuranceEnabled) {
        isParcelInsured.value = false
    }
    if (!remoteFlags.value.helperAddonEnabled) {
        isHelperAdded.value = false
    }
    if (!remoteFlags.value.referralWalletEnabled) {
        useWalletBonus.value = false
    }
    // Postpaid needs the flag, an approved account and enough credit for the total
    if (!remoteFlags.value.b2bPostpaidEnabled || account == null || account.availableCreditInr < totalWithTipInr) {
        // For example, 500.0 of available credit against a 520.0 total clears postpaid even when
        // the flag is on.
        useB2bPostpaid.value = false
    }
    if (!isCodAllowedForOrder) {
        val lastPayment = selectedPaymentMethod.value
        // Only a cash on delivery selection is replaced; any other chosen method is kept.
        if (lastPayment == CustomerPaymentMethod.CASH_ON_DELIVERY) {
            selectedPaymentMethod.value = CustomerPaymentMethod.GATEWAY_UPI
        }
    }
}
