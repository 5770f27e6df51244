/*
 * Records one titled step in an order's history, along with who acted and when. It converts the
 * step to and from a JSONObject, using the same keys in both directions.
 */
package com.example.data.cloud

import org.json.JSONObject

data class OrderTimelineEvent(
    val eventId: String,
    val orderId: String,
    val title: String,
    val detail: String,
    val actorRole: String,
    val timestampLabel: String,
    val createdAtEpochMs: Long = System.currentTimeMillis()
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("eventId", eventId)
        put("orderId", orderId)
        put("title", title)
        put("detail", detail)
        put("actorRole", actorRole)
        put("timestampLabel", timestampLabel)
        put("createdAtEpochMs", createdAtEpochMs)
    }

    companion object {
        fun fromJson(obj: JSONObject): OrderTimelineEvent? {
            // eventId, orderId and title are all trimmed, and all three are required.
            val eventId = obj.optString("eventId", "").trim()
            val orderId = obj.optString("orderId", "").trim()
            val title = obj.optString("title", "").trim()
            // If any of the three is missing or blank, the whole object is dropped as null; for
            // example, an event whose title is " " is rejected.
            if (eventId.isEmpty() || orderId.isEmpty() || title.isEmpty()) return null
            // actorRole defaults to SYSTEM when absent. A missing createdAtEpochMs is filled with
            // the parse time rather than zero.
            return OrderTimelineEvent(
                eventId = eventId,
                orderId = orderId,
                title = title,
                detail = obj.optString("detail", ""),
                actorRole = obj.optString("actorRole", "SYSTEM"),
                timestampLabel = obj.optString("timestampLabel", ""),
                createdAtEpochMs = obj.optLong("createdAtEpochMs", System.currentTimeMillis())
            )
        }
    }
}
