/*
 * Holds one rider's report that an order's customer could not be reached, and converts it to and
 * from org.json objects. toJson writes all six fields under keys named like the properties, and
 * fromJson reads them back with defaults.
 */
package com.example.data.cloud

import org.json.JSONObject

data class CustomerUnreachableRecord(
    val orderId: String,
    val riderId: String,
    val riderName: String,
    val reportedAtLabel: String,
    val note: String = "Customer not responding at pickup/drop gate",
    val updatedAtEpochMs: Long = System.currentTimeMillis(),
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("orderId", orderId)
        put("riderId", riderId)
        put("riderName", riderName)
        put("reportedAtLabel", reportedAtLabel)
        put("note", note)
        put("updatedAtEpochMs", updatedAtEpochMs)
    }

    companion object {
        /**
         * Returns null when orderId is missing or only whitespace, and stores the trimmed id;
         * other missing keys get fallback values, and a missing timestamp takes the parse time.
         */
        fun fromJson(obj: JSONObject): CustomerUnreachableRecord? {
            val oid = obj.optString("orderId", "").trim()
            if (oid.isEmpty()) return null
            return CustomerUnreachableRecord(
                orderId = oid,
                riderId = obj.optString("riderId", ""),
                riderName = obj.optString("riderName", "Rider Partner"),
                reportedAtLabel = obj.optString("reportedAtLabel", ""),
                note = obj.optString("note", "Customer not responding"),
                updatedAtEpochMs = obj.optLong("updatedAtEpochMs", System.currentTimeMillis()),
            )
        }
    }
}
