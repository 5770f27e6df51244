/*
 * Holds one shop account's approval and credit state and converts it to and from an org.json
 * object. toJson writes each stored field under its own name, with status as its enum name.
 * fromJson reads the same keys back: it rejects records without an id or shop name, clamps counts
 * and amounts at zero, and fills absent keys with defaults.
 */
package com.example.data.cloud

import org.json.JSONObject

data class B2bDukaanAccountRecord(
    val accountId: String,
    val shopName: String,
    val ownerName: String,
    val ownerPhone: String,
    val gstin: String = "URD",
    val pickupAddress: String,
    val status: B2bDukaanStatus = B2bDukaanStatus.PENDING_ADMIN_APPROVAL,
    val approvedCreditLimitInr: Int = 0,
    val usedCreditInr: Double = 0.0,
    val totalBilledOrders: Int = 0,
    val gstInvoiceNumber: String = "INV-B2B-2026-1001",
    val lastSettledLabel: String = "",
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
) {
    /**
     * Computed on each read and never serialized; only APPROVED accounts get credit. Example:
     * limit 5000 and used 5200.5 give -200.5, clamped to 0.0.
     */
    val availableCreditInr: Double
        get() = if (status != B2bDukaanStatus.APPROVED) 0.0 else (approvedCreditLimitInr - usedCreditInr).coerceAtLeast(0.0)

    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("accountId", accountId)
            put("shopName", shopName)
            put("ownerName", ownerName)
            put("ownerPhone", ownerPhone)
            put("gstin", gstin)
            put("pickupAddress", pickupAddress)
            // The enum name is written so that B2bDukaanStatus.fromString can map it back.
            put("status", status.name)
            put("approvedCreditLimitInr", approvedCreditLimitInr)
            put("usedCreditInr", usedCreditInr)
            put("totalBilledOrders", totalBilledOrders)
            put("gstInvoiceNumber", gstInvoiceNumber)
            put("lastSettledLabel", lastSettledLabel)
            put("updatedAtEpochMs", updatedAtEpochMs)
        }
    }

    companion object {
        /** Returns null when the account id or shop name is missing or blank. */
        fun fromJson(obj: JSONObject): B2bDukaanAccountRecord? {
            // Values are trimmed before the emptiness check, so whitespace-only ids or names are
            // rejected and the stored values carry no padding.
            val rawId = obj.optString("accountId", "").trim()
            val rawShop = obj.optString("shopName", "").trim()
            
            if (rawId.isEmpty() || rawShop.isEmpty()) {
                return null
            }
            
            return B2bDukaanAccountRecord(
                accountId = rawId,
                shopName = rawShop,
                ownerName = obj.optString("ownerName", "Owner"),
                ownerPhone = obj.optString("ownerPhone", ""),
                gstin = obj.optString("gstin", "URD").ifBlank { "URD" },
                pickupAddress = obj.optString("pickupAddress", ""),
                status = B2bDukaanStatus.fromString(obj.optString("status")),
                approvedCreditLimitInr = obj.optInt("approvedCreditLimitInr", 0).coerceAtLeast(0),
                usedCreditInr = obj.optDouble("usedCreditInr", 0.0).coerceAtLeast(0.0),
                totalBilledOrders = obj.optInt("totalBilledOrders", 0).coerceAtLeast(0),
                gstInvoiceNumber = obj.optString("gstInvoiceNumber", "INV-B2B-2026-1001"),
                lastSettledLabel = obj.optString("lastSettledLabel", ""),
                updatedAtEpochMs = obj.optLong("updatedAtEpochMs", System.currentTimeMillis())
            )
        }
    }
}
