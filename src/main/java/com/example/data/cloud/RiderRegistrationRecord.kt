/*
 * Holds one rider's registration, KYC documents, approval state and bank payout details as an
 * immutable value, and converts it to and from org.json objects. toJson writes every field under
 * its own property name, and fromJson reads the same keys back, so any field added must be handled
 * in the constructor, toJson and fromJson alike. Derived flags such as the re-login requirement,
 * bank-detail completeness and the masked account number are computed on each read rather than
 * stored.
 */
package com.example.data.cloud

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every field except the identity and contact ones has a default, so partial records can be built;
 * updatedAtEpochMs defaults to the clock time at construction, so two otherwise-equal records
 * built at different moments are not equal.
 */
data class RiderRegistrationRecord(
    val riderKey: String,
    val riderId: String,
    val name: String,
    val phone: String,
    val email: String,
    val vehicleType: String = "BIKE",
    val vehicleNumber: String = "",
    val aadhaarNumber: String = "",
    val panNumber: String = "",
    val drivingLicenseNumber: String = "",
    val aadhaarImageBase64: String = "",
    val panImageBase64: String = "",
    val dlImageBase64: String = "",
    val rcImageBase64: String = "",
    val selfieImageBase64: String = "",
    val autoKycVerified: Boolean = false,
    val autoVerificationReport: String = "",
    val clarityScoresSummary: String = "",
    val approvalStatus: RiderApprovalWorkflowStatus = RiderApprovalWorkflowStatus.NEEDS_KYC,
    val rejectionReason: String = "",
    val rejectedDocFields: List<String> = emptyList(),
    val submittedAtEpochMs: Long = 0L,
    val submittedAtLabel: String = "",
    val approvedAtEpochMs: Long = 0L,
    val reLoggedInAfterApproval: Boolean = false,
    val bankAccountHolderName: String = "",
    val bankName: String = "",
    val bankAccountNumber: String = "",
    val bankIfscCode: String = "",
    val bankUpiId: String = "",
    val bankDetailsUpdatedAtEpochMs: Long = 0L,
    val updatedAtEpochMs: Long = System.currentTimeMillis()
) {
    /** True when the rider is approved but has not signed in again since approval. */
    val requiresReLoginAfterApproval: Boolean
        get() = approvalStatus == RiderApprovalWorkflowStatus.APPROVED && !reLoggedInAfterApproval

    /**
     * Bank details count as complete only if the holder and bank names have at least two non-space
     * characters, the account number is in range and the IFSC code matches the pattern; the UPI id
     * is not checked.
     */
    val hasBankAccountDetails: Boolean
        get() {
            if (bankAccountHolderName.trim().length < 2) return false
            if (bankName.trim().length < 2) return false
            // Non-digits such as spaces or dashes are stripped first, so "1234 5678 9012" counts
            // as 12 digits.
            val digits = bankAccountNumber.filter { it.isDigit() }
            // Accepts 9 to 18 digits: 9 passes, while 8 and 19 fail.
            if (digits.length < 9 || digits.length >= 19) return false
            // Case and surrounding spaces are normalised before matching, so " abcd0123456 " is
            // tested as "ABCD0123456".
            val ifsc = bankIfscCode.trim().uppercase(java.util.Locale.ROOT)
            // Requires exactly 11 characters: four letters, a literal zero, then six letters or
            // digits.
            return Regex("^[A-Z]{4}0[A-Z0-9]{6}$").matches(ifsc)
        }

    val maskedBankAccountNumber: String
        get() {
            val digits = bankAccountNumber.filter { it.isDigit() }
            // Shows only the last four digits, so "1234-5678-9012" becomes "•••• 9012"; fewer than
            // four digits yields an empty string instead of a partial mask.
            return if (digits.length >= 4) "•••• ${digits.takeLast(4)}" else ""
        }

    fun toJson(): JSONObject = JSONObject().apply {
        put("riderKey", riderKey)
        put("riderId", riderId)
        put("name", name)
        put("phone", phone)
        put("email", email)
        put("vehicleType", vehicleType)
        put("vehicleNumber", vehicleNumber)
        put("aadhaarNumber", aadhaarNumber)
        put("panNumber", panNumber)
        put("drivingLicenseNumber", drivingLicenseNumber)
        put("aadhaarImageBase64", aadhaarImageBase64)
        put("panImageBase64", panImageBase64)
        put("dlImageBase64", dlImageBase64)
        put("rcImageBase64", rcImageBase64)
        put("selfieImageBase64", selfieImageBase64)
        put("autoKycVerified", autoKycVerified)
        put("autoVerificationReport", autoVerificationReport)
        put("clarityScoresSummary", clarityScoresSummary)
        // The enum is stored by its name so fromJson can map it back through fromString.
        put("approvalStatus", approvalStatus.name)
        put("rejectionReason", rejectionReason)
        // The list is written as a JSON array, which fromJson reads back element by element.
        put("rejectedDocFields", JSONArray(rejectedDocFields))
        put("submittedAtEpochMs", submittedAtEpochMs)
        put("submittedAtLabel", submittedAtLabel)
        put("approvedAtEpochMs", approvedAtEpochMs)
        put("reLoggedInAfterApproval", reLoggedInAfterApproval)
        put("bankAccountHolderName", bankAccountHolderName)
        put("bankName", bankName)
        put("bankAccountNumber", bankAccountNumber)
        put("bankIfscCode", bankIfscCode)
        put("bankUpiId", bankUpiId)
        put("bankDetailsUpdatedAtEpochMs", bankDetailsUpdatedAtEpochMs)
        put("updatedAtEpochMs", updatedAtEpochMs)
    }

    companion object {
        /**
         * Returns null when riderKey is missing or blank after trimming, so callers must handle a
         * dropped record.
         */
        fun fromJson(obj: JSONObject): RiderRegistrationRecord? {
            val key = obj.optString("riderKey", "").trim()
            if (key.isEmpty()) return null
            val aadhaarB64 = obj.optString("aadhaarImageBase64", "")
            val panB64 = obj.optString("panImageBase64", "")
            val dlB64 = obj.optString("dlImageBase64", "")
            val rcB64 = obj.optString("rcImageBase64", "")
            val selfieB64 = obj.optString("selfieImageBase64", "")
            // Computed only as the fallback for autoKycVerified: a record without that key is
            // treated as verified when all five document images are non-blank.
            val hasAllDocs = aadhaarB64.isNotBlank() && panB64.isNotBlank() && dlB64.isNotBlank() && rcB64.isNotBlank() && selfieB64.isNotBlank()
            // Missing keys fall back to defaults; riderId is derived from the key's last four
            // characters, so key "abc12345" gives "RIDER-REG-2345". Blank entries in
            // rejectedDocFields are dropped, and a missing updatedAtEpochMs becomes the current
            // time.
            return RiderRegistrationRecord(
                riderKey = key,
                riderId = obj.optString("riderId", "RIDER-REG-${key.takeLast(4)}"),
                name = obj.optString("name", "Rider Partner"),
                phone = obj.optString("phone", ""),
                email = obj.optString("email", ""),
                vehicleType = obj.optString("vehicleType", "BIKE"),
                vehicleNumber = obj.optString("vehicleNumber", ""),
                aadhaarNumber = obj.optString("aadhaarNumber", ""),
                panNumber = obj.optString("panNumber", ""),
                drivingLicenseNumber = obj.optString("drivingLicenseNumber", ""),
                aadhaarImageBase64 = aadhaarB64,
                panImageBase64 = panB64,
                dlImageBase64 = dlB64,
                rcImageBase64 = rcB64,
                selfieImageBase64 = selfieB64,
                autoKycVerified = obj.optBoolean("autoKycVerified", hasAllDocs),
                autoVerificationReport = obj.optString("autoVerificationReport", ""),
                clarityScoresSummary = obj.optString("clarityScoresSummary", ""),
                approvalStatus = RiderApprovalWorkflowStatus.fromString(obj.optString("approvalStatus")),
                rejectionReason = obj.optString("rejectionReason", ""),
                rejectedDocFields = obj.optJSONArray("rejectedDocFields")?.let { arr ->
                    (0 until arr.length()).mapNotNull { idx -> arr.optString(idx).takeIf { it.isNotBlank() } }
                }.orEmpty(),
                submittedAtEpochMs = obj.optLong("submittedAtEpochMs", 0L),
                submittedAtLabel = obj.optString("submittedAtLabel", ""),
                approvedAtEpochMs = obj.optLong("approvedAtEpochMs", 0L),
                reLoggedInAfterApproval = obj.optBoolean("reLoggedInAfterApproval", false),
                bankAccountHolderName = obj.optString("bankAccountHolderName", ""),
                bankName = obj.optString("bankName", ""),
                bankAccountNumber = obj.optString("bankAccountNumber", ""),
                bankIfscCode = obj.optString("bankIfscCode", ""),
                bankUpiId = obj.optString("bankUpiId", ""),
                bankDetailsUpdatedAtEpochMs = obj.optLong("bankDetailsUpdatedAtEpochMs", 0L),
                updatedAtEpochMs = obj.optLong("updatedAtEpochMs", System.currentTimeMillis())
            )
        }
    }
}
