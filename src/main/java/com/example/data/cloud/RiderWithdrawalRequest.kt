/*
 * Describes one rider withdrawal request and converts it to and from a flat JSON object. toJson
 * writes each property under its own name, with status written as its enum name. fromJson reads
 * those same keys back and fills defaults for missing ones. fromJson returns null when requestId
 * is missing or blank, so callers must handle null.
 */
package com.example.data.cloud

import org.json.JSONObject

/**
 * A rider's payout withdrawal request, convertible to and from JSON.
 */
data class RiderWithdrawalRequest(
    val requestId: String,
    val riderId: String,
    val riderName: String,
    val riderPhone: String,
    val amountInr: Double,
    val payoutDestination: String,
    val payoutMode: String = "INSTANT_UPI",
    val status: WithdrawalStatus = WithdrawalStatus.PENDING,
    val adminNote: String = "",
    val createdAtLabel: String = "",
    val updatedAtEpochMs: Long = System.currentTimeMillis()
) {
    /**
     * The status name is what fromJson passes to WithdrawalStatus.fromString to rebuild the enum.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("requestId", requestId)
        put("riderId", riderId)
        put("riderName", riderName)
        put("riderPhone", riderPhone)
        put("amountInr", amountInr)
        put("payoutDestination", payoutDestination)
        put("payoutMode", payoutMode)
        put("status", status.name)
        put("adminNote", adminNote)
        put("createdAtLabel", createdAtLabel)
        put("updatedAtEpochMs", updatedAtEpochMs)
    }

    companion object {
        fun fromJson(obj: JSONObject): RiderWithdrawalRequest? {
            // The trimmed id is also the one stored, so " abc " becomes "abc".
            val id = obj.optString("requestId", "").trim()
            if (id.isEmpty()) return null
            // Missing keys take defaults: riderName becomes "Rider Partner", amountInr 0.0 and
            // payoutMode INSTANT_UPI (also when present but blank). A missing updatedAtEpochMs
            // takes the parse time, so each parse of such a record gives it a new timestamp.
            return RiderWithdrawalRequest(
                requestId = id,
                riderId = obj.optString("riderId", ""),
                riderName = obj.optString("riderName", "Rider Partner"),
                riderPhone = obj.optString("riderPhone", ""),
                amountInr = obj.optDouble("amountInr", 0.0),
                payoutDestination = obj.optString("payoutDestination", ""),
                payoutMode = obj.optString("payoutMode", "INSTANT_UPI").ifBlank { "INSTANT_UPI" },
                status = WithdrawalStatus.fromString(obj.optString("status")),
                adminNote = obj.optString("adminNote", ""),
                createdAtLabel = obj.optString("createdAtLabel", ""),
                updatedAtEpochMs = obj.optLong("updatedAtEpochMs", System.currentTimeMillis())
            )
        }
    }
}
