/*
 * Registers the customer phone and email currently held in screen state with the operations
 * manager as the active account, reading each value once per call.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.data.cloud.QuickDeliveryOperationsManager

internal suspend fun customerAppScreenAccountEffect(
    context: Context,
    customerPhone: MutableState<String>,
    customerEmail: MutableState<String>
) {
    QuickDeliveryOperationsManager.setActiveCustomerAccount(
        context,
        customerPhone.value,
        customerEmail.value
    )
}
