package com.example.ui.components

import com.example.data.model.OrderStatus

/**
 * Represents a push notification sent to either the Customer or Rider apps.
 *
 * @param messageId Message id
 * @param orderId The order the message applies to
 * @param orderStatus The order status the message refers to
 * @param targetRole The role of the app it is sent to
 * @param title Push title
 * @param body Push body message
 * @param isDeliveryCompletion Whether the message is sent upon delivery completion
 * @param fcmTopic The target messaging topic it maps to
 * @param timestampFormatted Sent timestamp string
 * @param createdAtEpochMs Creation time in epoch milliseconds
 * @param isReadByCustomer Whether the customer has read the message
 * @param isReadByRider Whether the rider has read the message
 */
data class FcmPushMessageRecord(
    val messageId: String,
    val orderId: String,
    val orderStatus: OrderStatus,
    val targetRole: FcmTargetAppRole,
    val title: String,
    val body: String,
    val isDeliveryCompletion: Boolean,
    val fcmTopic: String,
    val timestampFormatted: String,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    val isReadByCustomer: Boolean = false,
    val isReadByRider: Boolean = false
)
