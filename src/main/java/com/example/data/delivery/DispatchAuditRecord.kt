/*
 * Immutable record of one dispatch event for an order; rider id and name are nullable.
 */
package com.example.data.delivery

data class DispatchAuditRecord(
    val auditId: String,
    val orderId: String,
    val eventType: String,
    val riderId: String?,
    val riderName: String?,
    val detail: String,
    val timestampLabel: String
)
