/*
 * Holds one gateway payment order as an immutable record: the amount in paise, the payment method
 * and optional UPI app, the environment, the callback status, and the optional gateway payment id
 * and signature.
 */
package com.example.data.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Represents a generated payment record in our gateway ledger.
 */
data class GatewayPaymentOrder(
    val gatewayOrderId: String,
    val purpose: String,
    val referenceId: String,
    val amountPaise: Long,
    val currency: String = "INR",
    val paymentMethod: CustomerPaymentMethod,
    val selectedUpiApp: UpiAppOption? = null,
    val instrumentDetailsLabel: String = "",
    val environmentMode: GatewayEnvironmentMode = GatewayEnvironmentMode.TEST_SANDBOX,
    val status: GatewayCallbackStatus = GatewayCallbackStatus.PENDING,
    val gatewayPaymentId: String? = null,
    val gatewaySignature: String? = null,
    val signatureVerified: Boolean = false,
    val createdAt: String = SimpleDateFormat("dd MMM, hh:mm:ss a", Locale.US).format(Date())
) {
    /**
     * Converts paise to rupees; for example, 12550 paise gives 125.5.
     */
    val amountInr: Double get() = amountPaise / 100.0
}
