/*
 * Represents one rider COD settlement and round-trips it through org.json, with toJson writing
 * every field under its property name and fromJson reading them back with defaults.
 */
package com.example.data.cloud

import org.json.JSONException
import org.json.JSONObject

data class RiderCodSettlementRecord(
    val settlementId: String,
    val riderId: String,
    val riderName: String,
    val riderPhone: String,
    val amountInr: Double,
    val referenceUtr: String,
    val settledAtLabel: String = "",
    val updatedAtEpochMs: Long = System.currentTimeMillis()
) {
    /**
     * Keys here must match those read in fromJson, or values silently revert to defaults on
     * reload.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("settlementId", settlementId)
            put("riderId", riderId)
            put("riderName", riderName)
            put("riderPhone", riderPhone)
            put("amountInr", amountInr)
            put("referenceUtr", referenceUtr)
            put("settledAtLabel", settledAtLabel)
            put("updatedAtEpochMs", updatedAtEpochMs)
        }
    }

    companion object {
        /**
         * Returns null only when settlementId is missing or blank after trimming; every other
         * absent field gets a default, e.g. missing updatedAtEpochMs becomes the parse time, so
         * such a record sorts newest under a descending updatedAtEpochMs comparator.
         */
        fun fromJson(obj: JSONObject): RiderCodSettlementRecord? {
            val id = obj.optString("settlementId", "").trim()
            if (id.isEmpty()) return null
            return RiderCodSettlementRecord(
                settlementId = id,
                riderId = obj.optString("riderId", ""),
                riderName = obj.optString("riderName", "Rider Partner"),
                riderPhone = obj.optString("riderPhone", ""),
                amountInr = obj.optDouble("amountInr", 0.0),
                referenceUtr = obj.optString("referenceUtr", "CASH_DESK"),
                settledAtLabel = obj.optString("settledAtLabel", ""),
                updatedAtEpochMs = obj.optLong("updatedAtEpochMs", System.currentTimeMillis())
            )
        }
    }
}
