/*
 * Pairs each of the two gateway modes with badge text and a description for display.
 */
package com.example.data.model

enum class GatewayEnvironmentMode(
    val badgeText: String,
    val description: String
) {
    /**
     * Its description says this mode runs when live merchant keys are not configured.
     */
    TEST_SANDBOX(
        badgeText = "TEST / SANDBOX GATEWAY",
        description = "Merchant live secret keys not configured in .env; running cryptographic test verification mode."
    ),
    LIVE_PRODUCTION(
        badgeText = "LIVE PRODUCTION GATEWAY",
        description = "Authenticated live Indian payment gateway merchant credentials active."
    )
}
