/*
 * Lists five gateway callback outcomes, each carrying a label for display.
 */
package com.example.data.model

enum class GatewayCallbackStatus(
    val displayLabel: String
) {
    SUCCESS("Verified Success"),
    PENDING("Pending Verification"),
    FAILED("Failed"),
    CANCELLED("Cancelled"),
    REFUNDED("Refunded")
}
