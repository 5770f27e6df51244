/*
 * Holds one rider's document expiry dates and alert state, and converts it to and from org.json
 * objects. toJson writes each field under a key matching its property name, and fromJson reads the
 * same keys back, so the two must change together.
 */
package com.example.data.cloud

import org.json.JSONObject

/** Persisted rider document expiry data and alert state. */
data class RiderDocExpiryRecord(
    val riderId: String,
    val riderName: String,
    val dlExpiry: String = "",
    val rcExpiry: String = "",
    val insuranceExpiry: String = "",
    val autoHoldOnExpired: Boolean = false,
    val alertSentAtLabel: String = "",
    val updatedAtEpochMs: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("riderId", riderId)
        put("riderName", riderName)
        put("dlExpiry", dlExpiry)
        put("rcExpiry", rcExpiry)
        put("insuranceExpiry", insuranceExpiry)
        put("autoHoldOnExpired", autoHoldOnExpired)
        put("alertSentAtLabel", alertSentAtLabel)
        put("updatedAtEpochMs", updatedAtEpochMs)
    }

    companion object {
        fun fromJson(obj: JSONObject): RiderDocExpiryRecord? {
            val riderId = obj.optString("riderId", "").trim()
            // A missing, empty or whitespace-only riderId makes the whole entry unreadable, and
            // callers get null instead of a record.
            if (riderId.isEmpty()) return null
            // Other absent keys fall back to defaults, and a missing updatedAtEpochMs takes the
            // read time, so such an entry reads as just updated.
            return RiderDocExpiryRecord(
                riderId = riderId,
                riderName = obj.optString("riderName", "Rider Partner"),
                dlExpiry = obj.optString("dlExpiry", ""),
                rcExpiry = obj.optString("rcExpiry", ""),
                insuranceExpiry = obj.optString("insuranceExpiry", ""),
                autoHoldOnExpired = obj.optBoolean("autoHoldOnExpired", false),
                alertSentAtLabel = obj.optString("alertSentAtLabel", ""),
                updatedAtEpochMs = obj.optLong("updatedAtEpochMs", System.currentTimeMillis())
            )
        }
    }
}
