package com.example.data.model

/**
 * State tracking configured credentials and regional capabilities of the gateway.
 */
data class GatewayMerchantConfig(
    val providerName: String = "Razorpay India Gateway",
    val environmentMode: GatewayEnvironmentMode = GatewayEnvironmentMode.TEST_SANDBOX,
    val keyIdConfigured: Boolean = false,
    val supportedMethods: List<CustomerPaymentMethod> = CustomerPaymentMethod.entries,
    val supportedUpiApps: List<UpiAppOption> = UpiAppOption.entries,
    val directToRiderUpiSupported: Boolean = true,
    val gatewayFeePercent: Double = 2.0,
    val registeredBankAccount: String = "HDFC-XXXX-8821 (IFSC: HDFC0001234)"
)
