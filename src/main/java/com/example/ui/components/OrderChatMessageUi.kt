package com.example.ui.components

/** Chat message of an order; [syncedToFirestore] marks whether it has been stored in Firestore. */
data class OrderChatMessageUi(
    val messageId: String,
    val orderId: String,
    val senderUid: String,
    val senderRole: String,
    val senderName: String,
    val messageText: String,
    val deliveryStage: String,
    val timestampLabel: String,
    val createdAtEpochMs: Long,
    val syncedToFirestore: Boolean = false,
)
