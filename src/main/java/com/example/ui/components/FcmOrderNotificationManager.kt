/*
 * Keeps the app's push-notification state in one singleton and renders it in a Compose card. Order
 * lists enter through observeOrdersAndDispatchFcmNotifications. That method compares each order
 * with the status and rejection count remembered for it and hands changes to
 * dispatchOrderStatusPair. dispatchOrderStatusPair writes paired customer and rider texts into
 * dispatchIncomingFcmMessage, which updates the capped history, the per-role banner flows and,
 * optionally, the system tray after a role-based filter. Tapping a notification or a banner
 * produces a sequenced event in pendingNotificationTap, and the UI clears it through
 * consumeNotificationTap. FcmRealtimeNotificationCenterCard collects these StateFlows and can
 * inject its own records through the same dispatch calls.
 */
package com.example.ui.components

import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * As a Kotlin object it has one instance per process. Every caller, every screen and every
 * recomposition shares the same maps and flows, so in-memory history, banners and observed
 * statuses survive activity recreation. None of it survives a process restart except the token
 * that updateDeviceFcmToken writes to preferences.
 */
object FcmOrderNotificationManager {

    // Notification Channel IDs
    const val CHANNEL_CUSTOMER_ORDER_UPDATES = "fcm_customer_order_updates_silent_v3"
    const val CHANNEL_RIDER_DISPATCH_UPDATES = "fcm_rider_dispatch_updates"
    const val CHANNEL_DELIVERY_COMPLETION = "fcm_delivery_completion_alerts"
    /**
     * On Android O and later a channel's sound, vibration and importance are fixed once the
     * channel exists on the device. Changing the settings in createNotificationChannels therefore
     * only takes effect under a channel ID that has not been created before. Only
     * dispatchIncomingChatNotification uses the chat channel; postAndroidSystemNotification picks
     * among the other three.
     */
    const val CHANNEL_ORDER_CHAT = "fcm_order_chat_messages_v1"

    /**
     * Private preferences file that updateDeviceFcmToken writes the token into and that
     * ensureInitialized reads once at startup.
     */
    private const val PREFS_NAME = "quick_delivery_fcm_prefs"
    private const val KEY_FCM_TOKEN = "fcm_registration_token"

    /**
     * Guards the one-time half of ensureInitialized. It is set before any Firebase call, so a
     * Firebase failure is not retried on later calls within the same process.
     */
    private var isInitialized = false

    // 1. Live Reactive Token Tracking
    private val _fcmToken = MutableStateFlow("fcm_live_connecting...")
    /**
     * Starts as a placeholder string. ensureInitialized replaces it with the saved token or a
     * device-derived fallback, and then with the Firebase token once its success listener fires.
     */
    val fcmToken: StateFlow<String> = _fcmToken.asStateFlow()

    private val _isFcmConnected = MutableStateFlow(true)
    /**
     * Starts as true, and in this file it is only ever assigned true.
     */
    val isFcmConnected: StateFlow<Boolean> = _isFcmConnected.asStateFlow()

    /**
     * Seeded with the three role topic names before any Firebase subscription has confirmed.
     * Because these are sets, the success listeners re-adding the same names leave the contents
     * unchanged. subscribeToOrderTopic grows the set with per-order topics.
     */
    private val _subscribedTopics = MutableStateFlow(setOf(
        FcmTargetAppRole.CUSTOMER.topicName,
        FcmTargetAppRole.RIDER.topicName,
        FcmTargetAppRole.BOTH.topicName
    ))
    val subscribedTopics: StateFlow<Set<String>> = _subscribedTopics.asStateFlow()

    private val _fcmMessages = MutableStateFlow<List<FcmPushMessageRecord>>(emptyList())
    /**
     * Newest-first history of every dispatched record across all roles, trimmed to 40 entries by
     * dispatchIncomingFcmMessage.
     */
    val fcmMessages: StateFlow<List<FcmPushMessageRecord>> = _fcmMessages.asStateFlow()

    // Latest banner record per role
    private val _latestCustomerBanner = MutableStateFlow<FcmPushMessageRecord?>(null)
    /**
     * Holds the most recent customer-targeted or BOTH-targeted record. It is cleared by
     * dismissCustomerBanner, by clearAllNotifications, and by an observation pass that finds no
     * non-excluded orders.
     */
    val latestCustomerBanner: StateFlow<FcmPushMessageRecord?> = _latestCustomerBanner.asStateFlow()

    private val _latestRiderBanner = MutableStateFlow<FcmPushMessageRecord?>(null)
    /**
     * Same lifecycle as the customer banner, but fed by rider-targeted and BOTH-targeted records.
     */
    val latestRiderBanner: StateFlow<FcmPushMessageRecord?> = _latestRiderBanner.asStateFlow()

    // Monotonic tap navigation events (eventSeq ensures same orderId tapped consecutively still triggers navigation)
    private val tapEventSeqCounter = AtomicLong(0L)

    /**
     * Holds at most one unconsumed tap event, and a newer tap overwrites an older unconsumed one.
     * Consumers clear it by passing the eventSeq they handled to consumeNotificationTap.
     */
    private val _pendingNotificationTap = MutableStateFlow<NotificationTapNavigationEvent?>(null)
    val pendingNotificationTap: StateFlow<NotificationTapNavigationEvent?> = _pendingNotificationTap.asStateFlow()

    /**
     * Stays false until the first observation pass. While it is false, orders seen for the first
     * time are recorded without tray notifications. clearAllNotifications sets it back to false.
     */
    @Volatile
    private var hasCompletedInitialOrderSeed: Boolean = false

    /**
     * Orders with these IDs are dropped before any diffing in
     * observeOrdersAndDispatchFcmNotifications, so they never get topic subscriptions or automatic
     * notifications there. Direct calls to the dispatch methods are not filtered by this set.
     */
    private val DEMO_ORDER_IDS = setOf("QD-7001", "QD-6204", "QD-5910", "QD-5402", "ORD-1001", "ORD-1002")

    // Builds an immutable, explicit launch PendingIntent for the entire app.
    fun buildLaunchPendingIntent(
        context: android.content.Context,
        requestCode: Int,
        orderId: String = "",
        orderStatus: String = "",
        targetRole: String = "",
        title: String = ""
    ): android.app.PendingIntent? {
        // Falls back to the given context when applicationContext is null, which can happen for a
        // context that is not yet attached.
        val appCtx = context.applicationContext ?: context
        val role = resolveCurrentAppRole(appCtx)
        // The class name is used only when the package manager returns no launch intent. Otherwise
        // the package's declared launcher activity is used and the resolved role has no effect on
        // the target.
        val targetClassName = when (role) {
            "CUSTOMER" -> "com.example.CustomerMainActivity"
            "RIDER" -> "com.example.RiderMainActivity"
            "ADMIN" -> "com.example.AdminMainActivity"
            else -> "com.example.MainActivity"
        }

        val baseIntent = appCtx.packageManager.getLaunchIntentForPackage(appCtx.packageName) ?: android.content.Intent(android.content.Intent.ACTION_MAIN).apply {
            addCategory(android.content.Intent.CATEGORY_LAUNCHER)
            component = android.content.ComponentName(appCtx.packageName, targetClassName)
        }
        // Pinning the package keeps the intent explicit to this app, whichever branch built it.
        baseIntent.setPackage(appCtx.packageName)
        // With CLEAR_TOP plus SINGLE_TOP, an instance of the target already on top of the task
        // receives the intent as a new intent instead of being recreated. The tap extras may
        // therefore arrive through onNewIntent rather than a fresh onCreate.
        baseIntent.flags = android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP or
                android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP or
                android.content.Intent.FLAG_ACTIVITY_NEW_TASK

        // handleLaunchIntent uses this marker to recognise a tap. Each value is written under both
        // a prefixed key and a plain key, and handleLaunchIntent reads the prefixed key first and
        // falls back to the plain one.
        baseIntent.putExtra("qd_notification_tap", true)
        if (orderId.isNotBlank()) {
            baseIntent.putExtra("fcm_order_id", orderId)
            baseIntent.putExtra("orderId", orderId)
        }
        if (orderStatus.isNotBlank()) {
            baseIntent.putExtra("fcm_order_status", orderStatus)
            baseIntent.putExtra("orderStatus", orderStatus)
        }
        if (targetRole.isNotBlank()) {
            baseIntent.putExtra("fcm_target_role", targetRole)
            baseIntent.putExtra("targetRole", targetRole)
        }
        // The title is written only under its prefixed key, and blank values are left out entirely
        // instead of being stored as empty extras.
        if (title.isNotBlank()) {
            baseIntent.putExtra("fcm_title", title)
        }

        // Apps targeting Android 12 or later must declare mutability, hence FLAG_IMMUTABLE.
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent whose intent and
        // request code match. Distinct request codes are what keep each notification's own order
        // extras apart.
        val flags = android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT
        // Any failure yields null, and both callers then post the notification without a content
        // intent, so tapping it opens nothing.
        return try {
            android.app.PendingIntent.getActivity(appCtx, requestCode, baseIntent, flags)
        } catch (e: Throwable) {
            null
        }
    }

    // Emits a tap navigation event with a fresh sequence number.
    fun triggerInAppNotificationTap(
        orderId: String,
        targetRole: String = "",
        orderStatus: String = "",
        title: String = ""
    ) {
        // Atomic increment gives every event a distinct, increasing number even when taps come
        // from several threads. The first event gets 1.
        val nextSeq = tapEventSeqCounter.incrementAndGet()
        // Every string is trimmed, and the assignment replaces any event not yet consumed.
        _pendingNotificationTap.value = NotificationTapNavigationEvent(
            eventSeq = nextSeq,
            orderId = orderId.trim(),
            targetRole = targetRole.trim(),
            orderStatus = orderStatus.trim(),
            title = title.trim()
        )
    }

    // Inspects the incoming Intent for launch notification tap extras.
    fun handleLaunchIntent(intent: android.content.Intent?) {
        // A null intent, such as a launch without an intent, is ignored.
        if (intent == null) return
        // The prefixed key wins when both keys are present. If neither is present the result is an
        // empty string, not null.
        val orderId = intent.getStringExtra("fcm_order_id") ?: intent.getStringExtra("orderId") ?: ""
        // An intent counts as a tap when it has the marker or when it carries any non-blank order
        // ID. For example, an intent holding only orderId "A1" yields a tap with empty role,
        // status and title.
        val isTap = intent.getBooleanExtra("qd_notification_tap", false) || orderId.isNotBlank()
        if (isTap) {
            val status = intent.getStringExtra("fcm_order_status") ?: intent.getStringExtra("orderStatus") ?: ""
            val role = intent.getStringExtra("fcm_target_role") ?: intent.getStringExtra("targetRole") ?: ""
            val title = intent.getStringExtra("fcm_title") ?: ""
            
            // Routes the extracted values through the same sequenced path used by in-app banner
            // taps, so consumers handle both kinds of tap identically.
            triggerInAppNotificationTap(orderId, role, status, title)
            
            // Consume the extras so they don't repeatedly fire on recreation.
            runCatching {
                // Wrapped in runCatching so that a removal failure cannot undo the tap event that
                // has already been emitted.
                intent.removeExtra("qd_notification_tap")
                intent.removeExtra("fcm_order_id")
                intent.removeExtra("orderId")
                intent.removeExtra("fcm_order_status")
                intent.removeExtra("fcm_target_role")
                intent.removeExtra("fcm_title")
            }
        }
    }

    // Clears the pending tap event if it matches eventSeq.
    fun consumeNotificationTap(eventSeq: Long) {
        // This is a compare-and-clear. If a consumer handles seq 3 while seq 4 arrives,
        // consumeNotificationTap(3) leaves event 4 pending instead of discarding it.
        val current = _pendingNotificationTap.value
        if (current != null && current.eventSeq == eventSeq) {
            _pendingNotificationTap.value = null
        }
    }

    // 4. Initialize FCM Manager safely
    fun ensureInitialized(context: Context) {
        // Channels are created on every call, before the guard. Recreating a channel that already
        // exists does not reset its importance or sound; it only refreshes its name and
        // description.
        val appCtx = context.applicationContext
        createNotificationChannels(appCtx)

        if (isInitialized) return
        isInitialized = true

        // Runs once per process, after the guard has been flipped.
        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedToken = prefs.getString(KEY_FCM_TOKEN, null)
        if (!savedToken.isNullOrBlank()) {
            _fcmToken.value = savedToken
        } else {
            // Fallback token derived from the device model
            val deviceHash = android.os.Build.MODEL.filter { it.isLetterOrDigit() }.lowercase(Locale.US)
            // The fallback exists only in memory. It is not written to preferences here, so it is
            // derived again on each start until a real token has been saved. The filter keeps only
            // letters and digits, so a model string "AB-12 X" becomes "ab12x".
            val simToken = "fcm_qd_${deviceHash}_live_98450"
            _fcmToken.value = simToken
        }

        // Try fetching Firebase messaging Token in background if Firebase is configured
        try {
            // getInstance throws when no Firebase app has been initialised. That is caught below,
            // leaving the local token and the seeded topic set unchanged.
            val messagingInstance = com.google.firebase.messaging.FirebaseMessaging.getInstance()
            messagingInstance.isAutoInitEnabled = true
            // Token retrieval is asynchronous. The listener may fire after this method has
            // returned, and it both updates the flow and persists the token.
            messagingInstance.token.addOnSuccessListener { token ->
                if (!token.isNullOrBlank()) {
                    updateDeviceFcmToken(appCtx, token)
                }
            }
            // Subscribe to the global role topics
            messagingInstance.subscribeToTopic(FcmTargetAppRole.CUSTOMER.topicName).addOnSuccessListener {
                _subscribedTopics.value = _subscribedTopics.value + FcmTargetAppRole.CUSTOMER.topicName
                _isFcmConnected.value = true
            }
            messagingInstance.subscribeToTopic(FcmTargetAppRole.RIDER.topicName).addOnSuccessListener {
                _subscribedTopics.value = _subscribedTopics.value + FcmTargetAppRole.RIDER.topicName
                _isFcmConnected.value = true
            }
            messagingInstance.subscribeToTopic(FcmTargetAppRole.BOTH.topicName).addOnSuccessListener {
                _subscribedTopics.value = _subscribedTopics.value + FcmTargetAppRole.BOTH.topicName
                _isFcmConnected.value = true
            }
        } catch (e: Throwable) {
            // Firebase unavailable; the local token and topics stay as they are
        }
    }

    // 5. Update Token Dynamically
    fun updateDeviceFcmToken(context: Context, token: String) {
        // The flow is updated before the disk write, so collectors see the new token even when the
        // save fails.
        _fcmToken.value = token
        _isFcmConnected.value = true
        
        // Save safely to storage
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() writes asynchronously, so the value is readable from memory at once but may
            // not be on disk yet if the process dies immediately.
            prefs.edit().putString(KEY_FCM_TOKEN, token).apply()
        } catch (e: Throwable) {
            // Skip disk save
        }
    }

    // 6. Subscribe to live order tracking topic dynamically
    fun subscribeToOrderTopic(orderId: String) {
        // Builds a topic name from the lowercased order ID, with every character outside a–z, 0–9,
        // underscore and hyphen replaced by an underscore. For example, "QD 77/A" becomes
        // "order_qd_77_a". It is called for each active order on every observation pass; the set
        // union deduplicates locally, while the Firebase subscribe call is repeated.
        val cleanTopic = "order_${orderId.lowercase(Locale.US).replace(Regex("[^a-z0-9_\\-]"), "_")}"
        _subscribedTopics.value = _subscribedTopics.value + cleanTopic
        try {
            com.google.firebase.messaging.FirebaseMessaging.getInstance().subscribeToTopic(cleanTopic)
        } catch (e: Throwable) {
            // Firebase unavailable; the topic stays in the local set
        }
    }

    // Check if user has allowed OS-level notifications
    fun hasNotificationPermission(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older versions this
        // returns true without checking whether the user has turned notifications off in system
        // settings.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    private fun createNotificationChannels(context: Context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // If the system service is missing or has an unexpected type, no channels are created
            // and the method returns quietly.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return

            // Channel 1: Customer Order Updates — SILENT (no sound, no vibration).
            val customerChannel = android.app.NotificationChannel(
                CHANNEL_CUSTOMER_ORDER_UPDATES,
                "Customer Live Order Status (Silent)",
                android.app.NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Silent real-time order tracking & ETA updates for Customers"
                // Clearing the sound together with IMPORTANCE_LOW makes every notification on this
                // channel arrive without sound or vibration, whatever the builder requests on API
                // 26 and later.
                setSound(null, null)
                enableVibration(false)
            }

            // Channel 2: Rider Dispatch Updates
            val riderChannel = android.app.NotificationChannel(
                CHANNEL_RIDER_DISPATCH_UPDATES,
                "Rider Partner Dispatch & Order Alerts (FCM)",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Real-time FCM push notifications for Rider order assignments, OTP & transit steps"
                enableVibration(true)
            }

            // Channel 3: Delivery Completion & Payout
            val completionChannel = android.app.NotificationChannel(
                CHANNEL_DELIVERY_COMPLETION,
                "Delivery Completion & Payout Notifications (FCM)",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "High-priority FCM push notifications when a delivery is completed for Customer & Rider"
                enableVibration(true)
            }

            // Channel 4: Live Chat Messages Alert
            val chatChannel = android.app.NotificationChannel(
                CHANNEL_ORDER_CHAT,
                "Customer & Rider Live Chat Alerts",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Real-time notifications when Rider or Customer sends a chat message"
                enableVibration(true)
            }

            // All four channels are registered in one batch, and re-registering existing IDs is
            // harmless.
            notificationManager.createNotificationChannels(listOf(customerChannel, riderChannel, completionChannel, chatChannel))
        }
    }

    /**
     * Clears local memory only; the token, topics and pending tap are untouched. Because the seed
     * flag is reset, the next observation pass treats every order as first-seen on the first seed.
     * It rebuilds history and banners for those orders without posting anything to the tray.
     */
    fun clearAllNotifications() {
        observedOrderStatuses.clear()
        observedRejectionCounts.clear()
        hasCompletedInitialOrderSeed = false
        _fcmMessages.value = emptyList()
        _latestCustomerBanner.value = null
        _latestRiderBanner.value = null
    }

    /**
     * Last status seen per order ID. Entries are added and updated but only removed by
     * clearAllNotifications, so the map grows with every distinct order observed.
     */
    private val observedOrderStatuses = mutableMapOf<String, OrderStatus>()
    // Concurrently tracks previously logged rejectedByRiderIds count per order to detect new mid-flight cancellations/declines
    private val observedRejectionCounts = java.util.concurrent.ConcurrentHashMap<String, Int>()

    // 7. Observes live list of combined synchronized orders to fire automatic push triggers
    fun observeOrdersAndDispatchFcmNotifications(context: Context, orders: List<CustomerOrder>) {
        // Makes sure the channels exist and the token is loaded before any dispatch, even if the
        // UI card never ran its own initialisation.
        ensureInitialized(context)

        // Excluded IDs are removed first, so a list that holds only excluded orders is handled
        // exactly like an empty list.
        val activeOrders = orders.filter { it.orderId !in DEMO_ORDER_IDS }
        if (activeOrders.isEmpty()) {
            // The empty case still completes the seed. An order that first appears on a later pass
            // is therefore posted to the tray, not silently seeded. Banners are cleared but the
            // history list is kept.
            hasCompletedInitialOrderSeed = true
            _latestCustomerBanner.value = null
            _latestRiderBanner.value = null
            return
        }
        // Captured before the flag flips, so only the very first non-empty pass runs silently.
        val isFirstSeed = !hasCompletedInitialOrderSeed
        hasCompletedInitialOrderSeed = true

        activeOrders.forEach { order ->
            subscribeToOrderTopic(order.orderId)
            val prevStatus = observedOrderStatuses[order.orderId]
            // A missing entry counts as zero previous rejections.
            val prevRejectionCount = observedRejectionCounts[order.orderId] ?: 0
            val currentRejectionCount = order.rejectedByRiderIds.size
            
            // First sighting records the order's state and still dispatches, so history and
            // banners fill in. Tray posting is suppressed only on the first seed. For example, a
            // first pass with A and B adds four records silently; a later pass that adds C posts
            // C's pair to the tray.
            if (prevStatus == null) {
                // First time seen, populate state silently during seed
                observedOrderStatuses[order.orderId] = order.orderStatus
                observedRejectionCounts[order.orderId] = currentRejectionCount
                dispatchOrderStatusPair(context, order, postToSystemTray = !isFirstSeed)
            } else if (prevStatus != order.orderStatus || currentRejectionCount > prevRejectionCount) {
                // Detected status change OR new mid-flight rejection
                observedOrderStatuses[order.orderId] = order.orderStatus
                // Re-dispatch happens on any status change, or when the rejection list grows while
                // the status stays the same. For example, count 1 → 2 while still SEARCHING_RIDER
                // triggers it. A shrinking count neither triggers a dispatch nor lowers the stored
                // count.
                observedRejectionCounts[order.orderId] = currentRejectionCount
                dispatchOrderStatusPair(context, order, postToSystemTray = true)
            }
        }
    }

    // 8. Dedicated helper to dispatch dual, synchronized Customer + Rider FCM notifications for an order status.
    fun dispatchOrderStatusPair(context: Context, order: CustomerOrder, postToSystemTray: Boolean = true) {
        // Only DELIVERED marks both records as completions, which routes them to the completion
        // channel and the completion banner styling.
        val status = order.orderStatus
        val isCompletion = status == OrderStatus.DELIVERED

        // Determine if this is a re-broadcast after a rider declined
        val isReSearchAfterDecline = status == OrderStatus.SEARCHING_RIDER && (
            order.rejectedByRiderIds.isNotEmpty() || 
            (order.latestRiderQuickNote?.contains("Declined", ignoreCase = true) == true)
        )

        // These are declared without initialisers, so every branch of the when below must assign
        // all four. Adding an OrderStatus constant without a branch leaves them unassigned, and
        // the compiler rejects the code.
        val customerTitle: String
        val customerBody: String
        val riderTitle: String
        val riderBody: String

        // A null or blank assigned-rider name is replaced by a fixed literal name in every text
        // below.
        val assignedRider = order.assignedRiderName?.takeIf { it.isNotBlank() } ?: "Karan Mehta"
        val customerName = order.customerName
        // Earnings and totals are inserted exactly as stored, with no formatting or currency
        // conversion here.
        val riderEarning80 = order.riderEarning
        val totalFare = order.totalAmount
        // Uses the landmark when it is present, otherwise the first 32 characters of the full
        // address. For example, a blank landmark with the address "12 Long Street, Block C, Sector
        // Nine" gives "12 Long Street, Block C, Sector ".
        val dropShort = order.dropAddress.landmark.ifBlank { order.dropAddress.fullAddress.take(32) }
        val pickupShort = order.pickupAddress.landmark.ifBlank { order.pickupAddress.fullAddress.take(32) }

        when (status) {
            OrderStatus.SEARCHING_RIDER -> {
                // A decline re-search reuses the rider's latest note as the lead sentence, with a
                // fixed fallback sentence when the note is blank.
                if (isReSearchAfterDecline) {
                    customerTitle = "🔄 Rider Declined (#${order.orderId}) — Searching New Rider"
                    val lastNote = order.latestRiderQuickNote?.takeIf { it.isNotBlank() } ?: "Previous rider couldn't complete this pickup."
                    customerBody = "$lastNote Searching for another nearby verified ${order.vehicleType.title} Rider Partner now!"
                } else {
                    customerTitle = "🔍 Order #${order.orderId} Confirmed — Finding Rider"
                    customerBody = "Searching nearest verified ${order.vehicleType.title} partner from $pickupShort to $dropShort (Fare: $totalFare)."
                }
                // Riders see the same body text for a first search and for a re-queue; only the
                // title differs.
                riderTitle = if (isReSearchAfterDecline) "📦 Re-Queued Order #${order.orderId} Available Nearby" else "📦 New Order #${order.orderId} Available Nearby"
                riderBody = "80% Partner Payout: $riderEarning80 • Pickup: $pickupShort → Drop: $dropShort (${order.packageDetails.weightKg} kg)."
            }
            OrderStatus.RIDER_ASSIGNED -> {
                customerTitle = "🏍️ Rider $assignedRider Assigned (#${order.orderId})"
                customerBody = "$assignedRider (${order.vehicleType.title}) accepted your order! Live map tracking & Direct Call are active."
                riderTitle = "🚀 Order #${order.orderId} Assigned to You!"
                riderBody = "Proceed to Pickup: ${order.pickupAddress.fullAddress}. Customer: $customerName (${order.customerPhone})."
            }
            OrderStatus.ARRIVED_AT_PICKUP -> {
                customerTitle = "📍 Rider Arrived at Pickup (#${order.orderId})"
                // Cash-on-delivery orders say no OTP is needed. Any other payment method exposes
                // the pickup OTP in the customer text.
                customerBody = "$assignedRider has reached $pickupShort. ${if (order.paymentMethod == com.example.data.model.CustomerPaymentMethod.CASH_ON_DELIVERY) "COD Order — No OTP required." else "Share Pickup OTP ${order.pickupOtp} with Rider."}"
                riderTitle = "📍 Arrived at Pickup — Order #${order.orderId}"
                riderBody = "Inspect parcel (${order.packageDetails.weightKg} kg) & ${if (order.paymentMethod == com.example.data.model.CustomerPaymentMethod.CASH_ON_DELIVERY) "confirm pickup (COD)." else "verify Customer OTP."}"
            }
            // From pickup onward, customer texts use the shortened drop location, while rider
            // texts show the full drop address and contact details.
            OrderStatus.PICKED_UP -> {
                customerTitle = "📦 Parcel Picked Up — Order #${order.orderId}"
                customerBody = "Your parcel (${order.packageDetails.description}) has been picked up by $assignedRider and is departing for $dropShort."
                riderTitle = "✅ Parcel Picked Up (#${order.orderId}) — Start Transit"
                riderBody = "Parcel verified! Start navigation to Drop: ${order.dropAddress.fullAddress}. Keep speed ≤ 60 km/h."
            }
            OrderStatus.IN_TRANSIT -> {
                customerTitle = "🚚 Order #${order.orderId} In Transit — Live Tracking"
                customerBody = "$assignedRider is on the way to $dropShort. Track every live GPS movement and real-time ETA on your map!"
                riderTitle = "🛣️ In Transit to Drop (#${order.orderId})"
                riderBody = "Delivering to ${order.dropAddress.contactName} (${order.dropAddress.contactPhone}) at $dropShort. Payout: $riderEarning80."
            }
            OrderStatus.DELIVERED -> {
                customerTitle = "🎉 Delivery Completed! Order #${order.orderId} Delivered"
                customerBody = "Your parcel was safely delivered at $dropShort by $assignedRider! Total Paid: $totalFare. Tap to rate your delivery experience!"
                riderTitle = "💰 Delivery Completed (#${order.orderId}) — +$riderEarning80 Credited!"
                riderBody = "Awesome delivery! Your 80% Partner Share ($riderEarning80) has been credited to your Rider Wallet."
            }
            // The cancellation text is identical for both roles apart from the closing sentence.
            OrderStatus.CANCELLED -> {
                customerTitle = "⚠️ Order #${order.orderId} Cancelled"
                customerBody = "Order #${order.orderId} has been cancelled. You can rebook an instant delivery anytime."
                riderTitle = "⚠️ Order #${order.orderId} Cancelled"
                riderBody = "Order #${order.orderId} was cancelled. You remain online in priority dispatch queue."
            }
        }

        // Dispatch both synchronized messages
        dispatchIncomingFcmMessage(
            context = context,
            orderId = order.orderId,
            orderStatus = status,
            targetRole = FcmTargetAppRole.CUSTOMER,
            title = customerTitle,
            body = customerBody,
            isDeliveryCompletion = isCompletion,
            fcmTopic = FcmTargetAppRole.CUSTOMER.topicName,
            postToSystemTray = postToSystemTray
        )

        // The rider record is dispatched second, so it ends up newest in history. Each call builds
        // its own message ID, which gives the two tray notifications different IDs that do not
        // replace each other.
        dispatchIncomingFcmMessage(
            context = context,
            orderId = order.orderId,
            orderStatus = status,
            targetRole = FcmTargetAppRole.RIDER,
            title = riderTitle,
            body = riderBody,
            isDeliveryCompletion = isCompletion,
            fcmTopic = FcmTargetAppRole.RIDER.topicName,
            postToSystemTray = postToSystemTray
        )
    }

    // 9. Dispatch incoming push notification
    fun dispatchIncomingFcmMessage(
        context: Context,
        orderId: String,
        orderStatus: OrderStatus,
        targetRole: FcmTargetAppRole,
        title: String,
        body: String,
        isDeliveryCompletion: Boolean,
        fcmTopic: String = targetRole.topicName,
        postToSystemTray: Boolean = true
    ): FcmPushMessageRecord {
        // Every dispatch path calls this, so direct calls from the UI also get channels and the
        // token set up.
        ensureInitialized(context)

        // A new formatter is created on each call because SimpleDateFormat is not thread-safe and
        // dispatches can come from different threads.
        val formatter = SimpleDateFormat("hh:mm:ss a", Locale.US)
        val receivedAt = formatter.format(Date())
        // The ID combines the current epoch milliseconds with a random 100–999 suffix. It also
        // feeds the system notification ID and the request code.
        val msgId = "FCM-${System.currentTimeMillis()}-${(100..999).random()}"

        val record = FcmPushMessageRecord(
            messageId = msgId,
            orderId = orderId,
            orderStatus = orderStatus,
            targetRole = targetRole,
            title = title,
            body = body,
            isDeliveryCompletion = isDeliveryCompletion,
            fcmTopic = fcmTopic,
            timestampFormatted = receivedAt
        )

        // Add to history logs, keeping the newest 40
        _fcmMessages.value = (listOf(record) + _fcmMessages.value).take(40)

        // Send state to banner slots
        if (targetRole == FcmTargetAppRole.CUSTOMER || targetRole == FcmTargetAppRole.BOTH) {
            // A BOTH-targeted record fills both banner slots. A CUSTOMER or RIDER record replaces
            // only its own slot, overwriting any banner that has not been dismissed.
            _latestCustomerBanner.value = record
        }
        if (targetRole == FcmTargetAppRole.RIDER || targetRole == FcmTargetAppRole.BOTH) {
            _latestRiderBanner.value = record
        }

        // Trigger Android System Notification panel alert
        if (postToSystemTray) {
            // The application context is passed on so notification building does not hold onto an
            // activity.
            postAndroidSystemNotification(context.applicationContext, record)
        }
        // The record is returned so that the chat path can reuse its stored title and body for its
        // own notification.
        return record
    }

    /**
     * Dispatch a chat message as a live Android system tray alert.
     */
    fun dispatchIncomingChatNotification(context: Context, message: com.example.ui.components.OrderChatMessageUi) {
        ensureInitialized(context)
        val currentRole = resolveCurrentAppRole(context)
        // A sender role of "RIDER" (case-insensitive) targets the customer; any other sender role,
        // including blank, targets the rider.
        val targetRole = if (message.senderRole.equals("RIDER", true)) FcmTargetAppRole.CUSTOMER else FcmTargetAppRole.RIDER
        val cTitle = if (targetRole == FcmTargetAppRole.CUSTOMER) "💬 Message from Rider ${message.senderName} (#${message.orderId})" else "💬 Message from Customer ${message.senderName} (#${message.orderId})"
        
        // The record is stored with a fixed IN_TRANSIT status and without tray posting. This keeps
        // the generic tray path and its channel rules out of chat, so the chat notification is
        // posted only by the code below, on the chat channel.
        val record = dispatchIncomingFcmMessage(
            context = context,
            orderId = message.orderId,
            orderStatus = OrderStatus.IN_TRANSIT,
            targetRole = targetRole,
            title = cTitle,
            body = message.messageText,
            isDeliveryCompletion = false,
            postToSystemTray = false
        )
        
        // The chat notification is posted only to the device whose role matches the target. ADMIN
        // and UNIFIED devices pass both checks and get every chat alert.
        if (!hasNotificationPermission(context)) return
        if (currentRole == "CUSTOMER" && targetRole != FcmTargetAppRole.CUSTOMER) return
        if (currentRole == "RIDER" && targetRole != FcmTargetAppRole.RIDER) return
        
        runCatching {
            val channelId = CHANNEL_ORDER_CHAT
            // The ID comes from the message ID's hash, so posting the same chat message again
            // replaces its notification rather than stacking a duplicate. The same hash serves as
            // the PendingIntent request code.
            val notifId = message.messageId.hashCode()
            val launchPending = buildLaunchPendingIntent(context, message.messageId.hashCode(), message.orderId, "IN_TRANSIT", targetRole.name, record.title)

            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(record.title)
                .setContentText(record.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(record.body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setAutoCancel(true)

            if (launchPending != null) builder.setContentIntent(launchPending)
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        }
    }

    // Dismissal controls
    fun dismissCustomerBanner() {
        // Clears only the banner slot; the record stays in the history list.
        _latestCustomerBanner.value = null
    }

    fun dismissRiderBanner() {
        _latestRiderBanner.value = null
    }

    /**
     * A locked role of ADMIN, RIDER or CUSTOMER takes priority. Otherwise the application ID
     * suffix decides, so "com.example.app.rider" resolves to RIDER. Anything unrecognised resolves
     * to UNIFIED.
     */
    private fun resolveCurrentAppRole(context: Context): String {
        val role = MultiPhoneLiveSyncManager.lockedPhoneRole.value.uppercase()
        if (role == "ADMIN" || role == "RIDER" || role == "CUSTOMER") return role
        val pkg = context.packageName.lowercase()
        return when {
            pkg.endsWith(".cust01") || pkg.endsWith(".customer") -> "CUSTOMER"
            pkg.endsWith(".ride02") || pkg.endsWith(".rider") -> "RIDER"
            pkg.endsWith(".admn03") || pkg.endsWith(".admin") -> "ADMIN"
            else -> "UNIFIED"
        }
    }

    // Internal helper to push native Android system notification alerts based on app role
    private fun postAndroidSystemNotification(context: Context, record: FcmPushMessageRecord) {
        // Without permission nothing is posted, but the record has already been added to history
        // and banners by the caller.
        if (!hasNotificationPermission(context)) {
            return
        }

        // Explicatory role-based filtering based on current application id variants & locked role manager:
        val currentRole = resolveCurrentAppRole(context)

        // This detects the decline re-search by matching title text produced in
        // dispatchOrderStatusPair. Rewording that title there stops customer devices from
        // receiving the alert.
        val isResearchMessage = record.targetRole == FcmTargetAppRole.CUSTOMER &&
            record.orderStatus == OrderStatus.SEARCHING_RIDER &&
            record.title.contains("Rider Declined", ignoreCase = true)

        // On a CUSTOMER device, rider records are dropped, and so are SEARCHING_RIDER customer
        // records unless they carry the decline title. A fresh "Finding Rider" customer alert is
        // therefore never shown in the tray, but a "Rider Declined" one is.
        when {
            currentRole == "CUSTOMER" -> {
                // Customer device skips rider-targeted alerts and search alerts other than a rider-declined re-search
                if (record.targetRole == FcmTargetAppRole.RIDER) return
                if (record.orderStatus == OrderStatus.SEARCHING_RIDER && !isResearchMessage) return
            }
            // BOTH-targeted records pass on rider and admin devices because only CUSTOMER records
            // are dropped there.
            currentRole == "RIDER" -> {
                // Rider device shouldn't receive notifications mapped strictly to other roles
                if (record.targetRole == FcmTargetAppRole.CUSTOMER) return
            }
            currentRole == "ADMIN" -> {
                // Admin monitor device shouldn't receive customer-only status notifications
                if (record.targetRole == FcmTargetAppRole.CUSTOMER) return
            }
            // UNIFIED devices receive both halves of a pair, except the rider's SEARCHING_RIDER
            // alert.
            currentRole == "UNIFIED" -> {
                // Unified mode skips rider-targeted search alerts
                if (record.orderStatus == OrderStatus.SEARCHING_RIDER && record.targetRole == FcmTargetAppRole.RIDER) return
            }
        }

        // This is true for any customer-targeted record regardless of device, and for any record
        // on a customer device.
        val isCustomerDevice = record.targetRole == FcmTargetAppRole.CUSTOMER || currentRole == "CUSTOMER"
        val isAdminMonitor = currentRole == "ADMIN"

        runCatching {
            // Conditions are checked in order, so the silent customer channel wins first. On a
            // RIDER device a DELIVERED rider record goes to the completion channel. On a UNIFIED
            // device a DELIVERED customer record still lands on the silent channel because
            // isCustomerDevice is checked first.
            val channelId = when {
                isAdminMonitor || isCustomerDevice -> CHANNEL_CUSTOMER_ORDER_UPDATES
                record.isDeliveryCompletion -> CHANNEL_DELIVERY_COMPLETION
                record.targetRole == FcmTargetAppRole.RIDER -> CHANNEL_RIDER_DISPATCH_UPDATES
                else -> CHANNEL_CUSTOMER_ORDER_UPDATES
            }

            // Combining the message ID with the role name keeps a record's notification ID stable,
            // so re-posting the same record replaces its notification.
            val notifId = (record.messageId + "_" + record.targetRole.name).hashCode()
            // Passing the notification ID as the request code gives each notification its own
            // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another notification's
            // order extras.
            val launchPending = buildLaunchPendingIntent(
                context = context,
                requestCode = notifId,
                orderId = record.orderId,
                orderStatus = record.orderStatus.name,
                targetRole = if (isAdminMonitor) "ADMIN" else record.targetRole.name,
                title = record.title
            )

            // Builder priority matters only before Android O. On O and later the channel
            // importance set in createNotificationChannels governs how intrusive the alert is.
            val displayPriority = if (isAdminMonitor || isCustomerDevice) {
                NotificationCompat.PRIORITY_LOW
            } else {
                NotificationCompat.PRIORITY_HIGH
            }

            val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(record.title)
                .setContentText(record.body)
                .setStyle(
                    NotificationCompat.BigTextStyle()
                        .bigText(record.body)
                        .setSummaryText(if (isAdminMonitor) "Admin Monitor • #${record.orderId}" else "FCM • ${record.targetRole.label} • #${record.orderId}")
                )
                .setPriority(displayPriority)
                .setSilent(isAdminMonitor || isCustomerDevice)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setAutoCancel(true)

            if (launchPending != null) {
                builder.setContentIntent(launchPending)
            }

            // Runs inside runCatching, so a failure while building or posting is dropped without
            // affecting the history or banners already updated.
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
        }
    }
}

/**
 * Shows the live FCM banner for the given app role and a collapsible feed of the
 * role's latest push messages with test dispatch actions.
 */
@Composable
fun FcmRealtimeNotificationCenterCard(
    appRole: FcmTargetAppRole,
    activeOrder: CustomerOrder?,
    accentColor: Color,
    modifier: Modifier = Modifier
) {
    // The card reads the context once per composition, and every dispatch started from its buttons
    // uses this context.
    val context = LocalContext.current
    // Keyed on Unit, so initialisation runs once each time the card enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        FcmOrderNotificationManager.ensureInitialized(context)
    }

    val fcmToken by FcmOrderNotificationManager.fcmToken.collectAsState()
    val allMessages by FcmOrderNotificationManager.fcmMessages.collectAsState()
    val latestCustomerBanner by FcmOrderNotificationManager.latestCustomerBanner.collectAsState()
    val latestRiderBanner by FcmOrderNotificationManager.latestRiderBanner.collectAsState()

    // The filter is recomputed only when the history or the role changes. BOTH-targeted records
    // appear in every role's feed.
    val roleMessages = remember(allMessages, appRole) {
        allMessages.filter { it.targetRole == appRole || it.targetRole == FcmTargetAppRole.BOTH }
    }
    // Any role other than CUSTOMER, including BOTH, reads the rider banner slot.
    val activeBanner = if (appRole == FcmTargetAppRole.CUSTOMER) latestCustomerBanner else latestRiderBanner

    var isHistoryExpanded by remember { mutableStateOf(false) }
    // The initial value is read once when the card enters composition. After that, only the
    // permission launcher's result changes it.
    var hasPostNotifPermission by remember {
        mutableStateOf(FcmOrderNotificationManager.hasNotificationPermission(context))
    }
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasPostNotifPermission = granted
    }

    // Every non-customer role uses the "rider" prefix, so two cards for RIDER and BOTH would
    // produce identical test tags.
    val rolePrefix = if (appRole == FcmTargetAppRole.CUSTOMER) "customer" else "rider"

    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("${rolePrefix}_fcm_notification_center_container"),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        AnimatedVisibility(
            visible = activeBanner != null,
            enter = fadeIn() + expandVertically(),
            exit = fadeOut() + shrinkVertically()
        ) {
            // During the exit animation activeBanner is already null. This let then draws nothing,
            // and the null-safe access is what prevents a crash.
            activeBanner?.let { banner ->
                val bannerBg = if (banner.isDeliveryCompletion) Color(0xFFECFDF5) else Color(0xFFF0F9FF)
                val bannerBorder = if (banner.isDeliveryCompletion) Color(0xFF10B981) else accentColor

                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Tapping the banner emits a navigation event but leaves the banner in
                            // place; only the close button dismisses it.
                            FcmOrderNotificationManager.triggerInAppNotificationTap(
                                banner.orderId,
                                banner.targetRole.name,
                                banner.orderStatus.name,
                                banner.title
                            )
                        }
                        .testTag("${rolePrefix}_fcm_live_push_banner"),
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = bannerBg),
                    elevation = CardDefaults.cardElevation(defaultElevation = 3.dp),
                    border = BorderStroke(1.5.dp, bannerBorder)
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Surface(
                                    modifier = Modifier.size(24.dp),
                                    shape = CircleShape,
                                    color = bannerBorder
                                ) {
                                    Box(contentAlignment = Alignment.Center) {
                                        Icon(
                                            imageVector = if (banner.isDeliveryCompletion) {
                                                Icons.Default.CheckCircle
                                            } else {
                                                Icons.Default.NotificationsActive
                                            },
                                            contentDescription = "FCM Push Alert",
                                            tint = Color.White,
                                            modifier = Modifier.size(14.dp)
                                        )
                                    }
                                }
                                // The label and its icon switch on the completion flag alone, not
                                // on the order status.
                                Text(
                                    text = if (banner.isDeliveryCompletion) {
                                        "FCM DELIVERY COMPLETION PUSH • ${banner.timestampFormatted}"
                                    } else {
                                        "FCM LIVE ORDER STATUS PUSH • ${banner.timestampFormatted}"
                                    },
                                    style = MaterialTheme.typography.labelSmall,
                                    color = bannerBorder,
                                    fontWeight = FontWeight.ExtraBold,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                            // Dismissing clears the shared slot, which also hides the banner for
                            // any other card of the same role that is showing.
                            IconButton(
                                onClick = {
                                    if (appRole == FcmTargetAppRole.CUSTOMER) {
                                        FcmOrderNotificationManager.dismissCustomerBanner()
                                    } else {
                                        FcmOrderNotificationManager.dismissRiderBanner()
                                    }
                                },
                                modifier = Modifier
                                    .size(24.dp)
                                    .testTag("${rolePrefix}_fcm_dismiss_banner_btn")
                            ) {
                                Icon(
                                    imageVector = Icons.Default.Close,
                                    contentDescription = "Dismiss",
                                    tint = Color(0xFF64748B),
                                    modifier = Modifier.size(14.dp)
                                )
                            }
                        }
                        Text(
                            text = banner.title,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.ExtraBold,
                            color = Color(0xFF0F172A)
                        )
                        Text(
                            text = banner.body,
                            style = MaterialTheme.typography.bodySmall,
                            color = Color(0xFF334155)
                        )
                    }
                }
            }
        }

        // The strip is always visible and doubles as the expand/collapse control for the feed.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("${rolePrefix}_fcm_status_strip_card"),
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            border = BorderStroke(1.dp, accentColor.copy(alpha = 0.35f))
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The whole row is clickable, so tapping the permission button inside it is
                // handled by the button, while taps anywhere else toggle the feed.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { isHistoryExpanded = !isHistoryExpanded }
                        .testTag("${rolePrefix}_fcm_toggle_feed_row"),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(28.dp)
                                .background(accentColor.copy(alpha = 0.14f), CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                imageVector = Icons.Default.Notifications,
                                contentDescription = "FCM Cloud Messaging",
                                tint = accentColor,
                                modifier = Modifier.size(16.dp)
                            )
                        }
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // The count covers the full role-filtered history, at most 40
                                // records, not just the four rows shown below.
                                Text(
                                    text = "FCM Live Push (${roleMessages.size})",
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.ExtraBold,
                                    color = Color(0xFF0F172A)
                                )
                                Surface(
                                    shape = RoundedCornerShape(5.dp),
                                    color = Color(0xFFDCFCE7)
                                ) {
                                    Text(
                                        text = "LIVE",
                                        modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF047857)
                                    )
                                }
                            }
                            // Shows the newest record's title, or the topic name when this role
                            // has no records yet.
                            Text(
                                text = roleMessages.firstOrNull()?.title
                                    ?: "Subscribed to topic: ${appRole.topicName}",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF64748B),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // The runtime permission request only exists from API 33 on
                        if (!hasPostNotifPermission && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            OutlinedButton(
                                onClick = {
                                    notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
                                },
                                modifier = Modifier
                                    .height(28.dp)
                                    .testTag("${rolePrefix}_fcm_enable_os_permission_btn"),
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp)
                            ) {
                                Text(
                                    text = "Enable",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        Icon(
                            imageVector = if (isHistoryExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                            contentDescription = "Expand FCM Feed",
                            tint = accentColor
                        )
                    }
                }

                AnimatedVisibility(visible = isHistoryExpanded) {
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        HorizontalDivider(color = Color(0xFFE2E8F0))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "Topic: /topics/${appRole.topicName}",
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.SemiBold,
                                color = Color(0xFF475569)
                            )
                            // Shows only the first 18 characters of the token, followed by an
                            // ellipsis added unconditionally.
                            Text(
                                text = "Token: ${fcmToken.take(18)}...",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF64748B)
                            )
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // With an active order this replays the real status pair and posts to
                            // the tray, subject to the role filter. Otherwise it dispatches a
                            // single fixed IN_TRANSIT record for this card's role, using the
                            // default tray posting.
                            OutlinedButton(
                                onClick = {
                                    if (activeOrder != null) {
                                        FcmOrderNotificationManager.dispatchOrderStatusPair(context, activeOrder, true)
                                    } else {
                                        FcmOrderNotificationManager.dispatchIncomingFcmMessage(
                                            context,
                                            "ORD-LIVE",
                                            OrderStatus.IN_TRANSIT,
                                            appRole,
                                            "🚚 Live Order Status Update (FCM)",
                                            "Real-time FCM status sync active for ${appRole.label}.",
                                            false
                                        )
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("${rolePrefix}_fcm_send_status_push_btn")
                            ) {
                                Text(
                                    text = "Status Push",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            // Fallback ID and amounts are used when no order is active. That
                            // fallback ID appears in the excluded set, but direct dispatch does
                            // not check that set.
                            Button(
                                onClick = {
                                    val ordId = activeOrder?.orderId ?: "ORD-1001"
                                    val fare80 = activeOrder?.riderEarning ?: "₹148"
                                    val totalFare = activeOrder?.totalAmount ?: "₹185"
                                    if (appRole == FcmTargetAppRole.CUSTOMER) {
                                        FcmOrderNotificationManager.dispatchIncomingFcmMessage(
                                            context,
                                            ordId,
                                            OrderStatus.DELIVERED,
                                            FcmTargetAppRole.CUSTOMER,
                                            "🎉 Delivery Completed! Order #$ordId Delivered",
                                            "Your parcel was safely delivered! Total Fare: $totalFare. Thank you for choosing Quick Delivery!",
                                            true
                                        )
                                    } else {
                                        FcmOrderNotificationManager.dispatchIncomingFcmMessage(
                                            context,
                                            ordId,
                                            OrderStatus.DELIVERED,
                                            FcmTargetAppRole.RIDER,
                                            "💰 Delivery Completed (#$ordId) — +$fare80 Credited!",
                                            "Order #$ordId marked DELIVERED! 80% Partner Share ($fare80) added to your Rider Wallet.",
                                            true
                                        )
                                    }
                                },
                                modifier = Modifier
                                    .weight(1f)
                                    .testTag("${rolePrefix}_fcm_send_completion_push_btn"),
                                colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                            ) {
                                Text(
                                    text = "Completion Push",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }

                        // History is newest-first, so these are the four most recent records for
                        // the role.
                        roleMessages.take(4).forEach { msg ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        // A feed row tap emits the same navigation event as a
                                        // banner tap, using the row's own record values.
                                        FcmOrderNotificationManager.triggerInAppNotificationTap(
                                            msg.orderId,
                                            msg.targetRole.name,
                                            msg.orderStatus.name,
                                            msg.title
                                        )
                                    },
                                shape = RoundedCornerShape(10.dp),
                                color = Color(if (msg.isDeliveryCompletion) 0xFFECFDF5 else 0xFFF8FAFC),
                                border = BorderStroke(
                                    1.dp,
                                    if (msg.isDeliveryCompletion) Color(0xFFA7F3D0) else Color(0xFFE2E8F0)
                                )
                            ) {
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(10.dp),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.SpaceBetween,
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Shows the enum name as stored, for example "IN_TRANSIT",
                                        // so renaming an OrderStatus constant changes this text.
                                        Text(
                                            text = "${msg.orderStatus.name} • #${msg.orderId}",
                                            style = MaterialTheme.typography.labelSmall,
                                            fontWeight = FontWeight.ExtraBold,
                                            color = if (msg.isDeliveryCompletion) Color(0xFF047857) else accentColor
                                        )
                                        Text(
                                            text = msg.timestampFormatted,
                                            style = MaterialTheme.typography.labelSmall,
                                            color = Color(0xFF64748B)
                                        )
                                    }
                                    Text(
                                        text = msg.title,
                                        style = MaterialTheme.typography.bodySmall,
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF0F172A)
                                    )
                                    Text(
                                        text = msg.body,
                                        style = MaterialTheme.typography.labelSmall,
                                        color = Color(0xFF475569)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
