package com.example.ui.components

/** Structured navigation signal emitted when a notification is tapped. */
data class NotificationTapNavigationEvent(
    val eventSeq: Long,
    val orderId: String,
    val targetRole: String,
    val orderStatus: String,
    val title: String
)
