/*
 * Passes the current customer orders to the delivery motivation observer first and then to the FCM
 * notification dispatcher. Only the dispatcher receives the context.
 */
package com.example.ui.screens

import android.content.Context
import com.example.data.model.CustomerOrder
import com.example.ui.components.FcmOrderNotificationManager
import com.example.ui.components.MotivationAndPromoManager

internal suspend fun observeOrdersForNotifications(
    customerOrders: List<CustomerOrder>,
    context: Context
) {
    MotivationAndPromoManager.observeOrdersForDeliveryMotivation(customerOrders)
    FcmOrderNotificationManager.observeOrdersAndDispatchFcmNotifications(context, customerOrders)
}
