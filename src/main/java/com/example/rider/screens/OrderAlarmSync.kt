package com.example.rider.screens

import android.content.Context

import com.example.data.model.CustomerOrder
import com.example.data.model.RiderProfile
import com.example.security.OrderAlertSoundManager

// Starts the loud order alert for a pending searching order while the rider is online, and stops it once no order is pending.
internal suspend fun syncOrderAlarm(
    pendingSearchingOrder: CustomerOrder?,
    activeRider: RiderProfile?,
    context: Context
) {
    // A null rider counts as online. An offline rider with a pending order matches neither branch,
    // so any alert already playing keeps playing.
    if (pendingSearchingOrder != null && (activeRider == null || activeRider.isOnline)) {
        OrderAlertSoundManager.startLoudOrderAlert(context, pendingSearchingOrder.orderId)
    } else if (pendingSearchingOrder == null) {
        OrderAlertSoundManager.stopOrderAlert()
    }
}
