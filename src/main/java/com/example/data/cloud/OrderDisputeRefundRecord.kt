/*
 * Holds one customer dispute over an order, with its refund amount, admin note and status, and
 * converts it to and from a JSONObject. toJson writes every field under its own name, and fromJson
 * reads those same keys back, so a record survives a round trip.
 */
package com.example.data.cloud

import org.json.JSONObject

data class OrderDisputeRefundRecord(
    val disputeId: String,
    val orderId: String,
    val customerPhone: String,
    val customerName: String,
    val reason: String,
    val photoProofSummary: String = "",
    val status: DisputeStatus = DisputeStatus.OPEN,
    val refundAmountInr: Double = 0.0,
    val adminNote: String = "",
    val createdAtLabel: String = "",
    val updatedAtEpochMs: Long = System.currentTimeMillis()
) {
    /**
     * Status is written as the enum constant's name, which is the string fromJson later hands to
     * DisputeStatus.fromString.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("disputeId", disputeId)
        put("orderId", orderId)
        put("customerPhone", customerPhone)
        put("customerName", customerName)
        put("reason", reason)
        put("photoProofSummary", photoProofSummary)
        put("status", status.name)
        put("refundAmountInr", refundAmountInr)
        put("adminNote", adminNote)
        put("createdAtLabel", createdAtLabel)
        put("updatedAtEpochMs", updatedAtEpochMs)
    }

    companion object {
        fun fromJson(obj: JSONObject): OrderDisputeRefundRecord? {
            // Only the id is trimmed and required. A missing, empty or whitespace-only disputeId
            // yields null: for example "  " trims to "" and is rejected, while every other field
            // falls back to a default.
            val id = obj.optString("disputeId", "").trim()
            if (id.isEmpty()) return null
            // Defaults here differ from the constructor's for customerName and reason. A missing
            // updatedAtEpochMs takes the time of parsing, so it changes on each read of the same
            // JSON.
            return OrderDisputeRefundRecord(
                disputeId = id,
                orderId = obj.optString("orderId", ""),
                customerPhone = obj.optString("customerPhone", ""),
                customerName = obj.optString("customerName", "Customer"),
                reason = obj.optString("reason", "Delivery Issue"),
                photoProofSummary = obj.optString("photoProofSummary", ""),
                status = DisputeStatus.fromString(obj.optString("status")),
                refundAmountInr = obj.optDouble("refundAmountInr", 0.0),
                adminNote = obj.optString("adminNote", ""),
                createdAtLabel = obj.optString("createdAtLabel", ""),
                updatedAtEpochMs = obj.optLong("updatedAtEpochMs", System.currentTimeMillis())
            )
        }
    }
}
