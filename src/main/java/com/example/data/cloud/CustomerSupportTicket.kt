/*
 * Holds one support message with its sender, the admin's reply and a resolved flag, and converts
 * it to and from an org.json JSONObject whose keys match the property names. toJson writes every
 * field and fromJson reads them back, filling gaps with defaults, so a ticket can round-trip
 * through JSON text.
 */
package com.example.data.cloud

import org.json.JSONObject

data class CustomerSupportTicket(
    val ticketId: String,
    val senderRole: String,
    val senderName: String,
    val senderPhone: String,
    val orderId: String,
    val category: String,
    val message: String,
    val isResolved: Boolean = false,
    val adminReply: String = "",
    val createdAtLabel: String = "",
    val updatedAtEpochMs: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("ticketId", ticketId)
            put("senderRole", senderRole)
            put("senderName", senderName)
            put("senderPhone", senderPhone)
            put("orderId", orderId)
            put("category", category)
            put("message", message)
            put("isResolved", isResolved)
            put("adminReply", adminReply)
            put("createdAtLabel", createdAtLabel)
            put("updatedAtEpochMs", updatedAtEpochMs)
        }
    }

    companion object {
        /**
         * Returns null instead of a ticket when the trimmed id or message is empty, so a record
         * missing either is dropped. Other keys fall back to defaults, and a missing
         * updatedAtEpochMs takes the time of parsing. Only id and message are trimmed; the other
         * strings are kept as stored.
         */
        fun fromJson(obj: JSONObject): CustomerSupportTicket? {
            val id = obj.optString("ticketId", "").trim()
            val msg = obj.optString("message", "").trim()
            if (id.isEmpty() || msg.isEmpty()) return null

            return CustomerSupportTicket(
                ticketId = id,
                senderRole = obj.optString("senderRole", "CUSTOMER"),
                senderName = obj.optString("senderName", "User"),
                senderPhone = obj.optString("senderPhone", ""),
                orderId = obj.optString("orderId", ""),
                category = obj.optString("category", "General Help"),
                message = msg,
                isResolved = obj.optBoolean("isResolved", false),
                adminReply = obj.optString("adminReply", ""),
                createdAtLabel = obj.optString("createdAtLabel", ""),
                updatedAtEpochMs = obj.optLong("updatedAtEpochMs", System.currentTimeMillis())
            )
        }
    }
}
