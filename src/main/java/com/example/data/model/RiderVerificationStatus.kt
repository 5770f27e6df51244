/*
 * Lists a rider's KYC verification states, each paired with a display title.
 */
package com.example.data.model

enum class RiderVerificationStatus(val displayTitle: String) {
    PENDING("Pending KYC"),
    UNDER_VERIFICATION("Under Verification"),
    VERIFIED("Verified Partner"),
    REJECTED("KYC Rejected")
}
