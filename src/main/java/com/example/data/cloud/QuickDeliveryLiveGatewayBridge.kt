/*
 * Supplies the payment gateway's public key id and the backend base address as fixed values.
 * isPublicKeyIdConfigured accepts only a non-placeholder key with a test or live prefix.
 */
package com.example.data.cloud

object QuickDeliveryLiveGatewayBridge {
    val publicRazorpayKeyId: String
        get() = runCatching { "CONFIGURE_PUBLIC_KEY_ID_ONLY" }.getOrDefault("")

    fun isPublicKeyIdConfigured(): Boolean {
        val key = publicRazorpayKeyId
        // All three conditions must hold: the key is non-blank, it contains no "CONFIGURE" and it
        // begins with rzp_test_ or rzp_live_.
        return key.isNotBlank() &&
            !key.contains("CONFIGURE") &&
            (key.startsWith("rzp_test_") || key.startsWith("rzp_live_"))
    }

    val backendUrl: String
        get() = runCatching { "http://10.0.2.2:8080/" }.getOrDefault("http://10.0.2.2:8080/")
}
