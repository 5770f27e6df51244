package com.example.ui.components

import com.example.data.model.OrderStatus
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Firebase Cloud Messaging service that turns incoming push messages into
 * local order notifications and forwards refreshed FCM tokens.
 */
class QuickDeliveryFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Called when a new FCM registration token is generated or refreshed by Firebase.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        FcmOrderNotificationManager.updateDeviceFcmToken(applicationContext, token)
    }

    /**
     * Called when a new message is received from FCM.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Read order fields from the data payload, with defaults for missing or invalid values
        val data = remoteMessage.data
        // An empty data payload still reaches the notification manager as order ORD-LIVE,
        // IN_TRANSIT, role BOTH.
        val parsedOrderId = data["orderId"] ?: "ORD-LIVE"
        val parsedStatusStr = data["orderStatus"] ?: "IN_TRANSIT"
        // valueOf throws on unknown or differently cased names; runCatching maps those to
        // IN_TRANSIT instead of dropping the message.
        val parsedStatus = runCatching { OrderStatus.valueOf(parsedStatusStr) }
            .getOrDefault(OrderStatus.IN_TRANSIT)
        val targetRoleStr = data["targetRole"] ?: FcmTargetAppRole.BOTH.name
        // An unknown targetRole likewise falls back to BOTH.
        val targetRole = runCatching { FcmTargetAppRole.valueOf(targetRoleStr) }
            .getOrDefault(FcmTargetAppRole.BOTH)

        // Title and body come from the notification, then the data payload, then fallback texts
        val isDeliveryCompleted = data["isDeliveryCompletion"]?.toBooleanStrictOrNull() 
            ?: (parsedStatus == OrderStatus.DELIVERED)

        // Only exactly "true" or "false" in isDeliveryCompletion overrides the status check, so
        // "false" beats DELIVERED. Underscores become spaces: IN_TRANSIT reads "IN TRANSIT".
        val customTitle = remoteMessage.notification?.title
            ?: data["title"]
            ?: if (isDeliveryCompleted) "🎉 Delivery Completed (#$parsedOrderId)"
               else "📦 Order #$parsedOrderId Update: ${parsedStatus.name.replace('_', ' ')}"

        val customBody = remoteMessage.notification?.body
            ?: data["body"]
            ?: "Order #$parsedOrderId is now ${parsedStatus.name.replace('_', ' ')}."

        // Topic name from the sender, or the target role's topic
        val topicOrigin = remoteMessage.from?.removePrefix("/topics/") ?: targetRole.topicName

        // Hand the parsed message to the notification manager
        FcmOrderNotificationManager.dispatchIncomingFcmMessage(
            context = applicationContext,
            orderId = parsedOrderId,
            orderStatus = parsedStatus,
            targetRole = targetRole,
            title = customTitle,
            body = customBody,
            isDeliveryCompletion = isDeliveryCompleted,
            fcmTopic = topicOrigin
        )
    }
}
