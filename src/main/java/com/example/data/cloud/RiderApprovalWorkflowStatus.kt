/*
 * Maps free-form status text onto four onboarding states, with NEEDS_KYC as the fallback.
 */
package com.example.data.cloud

/**
 * Rider onboarding lifecycle.
 * KYC → Pending manager approval → Approved/Rejected.
 */
enum class RiderApprovalWorkflowStatus {
    NEEDS_KYC,
    PENDING_APPROVAL,
    APPROVED,
    REJECTED;

    companion object {
        fun fromString(raw: String?): RiderApprovalWorkflowStatus {
            // Trimming and uppercasing make matching case-insensitive, so " pending " becomes
            // PENDING_APPROVAL, while null, blank or unrecognised text falls to NEEDS_KYC.
            return when (raw?.trim()?.uppercase()) {
                "PENDING_APPROVAL", "PENDING" -> PENDING_APPROVAL
                "APPROVED", "VERIFIED" -> APPROVED
                "REJECTED" -> REJECTED
                else -> NEEDS_KYC
            }
        }
    }
}
