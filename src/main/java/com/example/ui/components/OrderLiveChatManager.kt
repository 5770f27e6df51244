/*
 * Keeps the chat messages between customer and rider for each order in one StateFlow map. The map
 * is backed up to SharedPreferences as JSON and takes in messages from Firestore and from JSON
 * arrays passed between phones. Every write replaces the whole map with a new copy, so collectors
 * always get a fresh value, and most writers do this inside chatLock. Persistence and cloud calls
 * run on an IO scope, so the in-memory flow changes first and disk and network follow. Each
 * order's list is kept sorted by createdAtEpochMs, and the stored and exported forms keep only the
 * last 60 messages per order.
 */
package com.example.ui.components

import android.content.Context
import com.example.data.cloud.CloudDeliveryOrder
import com.example.data.cloud.CloudOrderChatMessage
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.cloud.QuickDeliveryCloudRepository
import com.example.data.model.CustomerOrder
import com.example.data.model.OrderStatus
import com.google.firebase.auth.FirebaseAuth
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Live orders ke liye customer aur rider ke beech
 * real-time chat hub. Offline mein bhi local details
 * (sequence, timestamp) backup rahengi aur Cloud Firestore sync reflect karega.
 */
object OrderLiveChatManager {
    /**
     * Names the preferences file and key for one JSON object that maps each order id to an array
     * of message objects; persist writes it and ensureLoaded reads it.
     */
    private const val PREFS_NAME = "quick_delivery_order_live_chat_prefs"
    private const val KEY_CHAT_BY_ORDER_JSON = "chat_messages_by_order_json"

    /**
     * Preset reply texts for the customer side of the chat.
     */
    val customerQuickReplies = listOf(
        "Please call me when you reach pickup gate",
        "Parcel is fragile, please handle with care",
        "How many minutes to reach?",
        "You can hand over at the security desk"
    )

    /**
     * Preset reply texts for the rider side of the chat.
     */
    val riderQuickReplies = listOf(
        "On my way to pick up your parcel!",
        "Reached pickup location, waiting at gate",
        "Parcel picked up, in transit to drop address",
        "Reached drop location, coming to doorstep"
    )

    /**
     * SupervisorJob keeps one failing listener or persist coroutine from cancelling the others
     * that share this scope.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    
    // State container for the entire map of Order IDs to Chat lists
    private val _messagesByOrder =
        MutableStateFlow<Map<String, List<OrderChatMessageUi>>>(emptyMap())
    /**
     * Read-only view of all chats keyed by order id; each list is sorted by createdAtEpochMs,
     * oldest first.
     */
    val messagesByOrder: StateFlow<Map<String, List<OrderChatMessageUi>>> = _messagesByOrder.asStateFlow()

    // Sync status text per order
    private val _firestoreSyncStatusByOrder = MutableStateFlow<Map<String, String>>(emptyMap())
    /**
     * One status label per order, set by the Firestore binding and by successful sends.
     */
    val firestoreSyncStatusByOrder: StateFlow<Map<String, String>> = _firestoreSyncStatusByOrder.asStateFlow()

    /**
     * Set before the read, so every later call returns at once; an absent or unreadable backup
     * still counts as loaded. Volatile so a flag written on one thread is seen on others.
     */
    @Volatile private var isLoaded = false

    // Firestore active listeners cache, preventing redundant multiple streams for the same order
    private val activeFirestoreJobs = mutableMapOf<String, Job>()
    /**
     * Guards the read-copy-replace of _messagesByOrder so concurrent sends and merges do not drop
     * each other's additions.
     */
    private val chatLock = Any()

    fun ensureLoaded(context: Context) {
        if (isLoaded) return
        isLoaded = true
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // When nothing has been stored yet, loading ends here and the map stays as it is.
        val raw = prefs.getString(KEY_CHAT_BY_ORDER_JSON, null) ?: return
        // Malformed JSON aborts the whole load inside runCatching and leaves the map untouched
        // instead of throwing.
        runCatching {
            val root = JSONObject(raw)
            val loadedMap = mutableMapOf<String, List<OrderChatMessageUi>>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val orderId = keys.next()
                val arr = root.getJSONArray(orderId)
                val messages = mutableListOf<OrderChatMessageUi>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // Missing fields take defaults. An entry at index 3 with no messageId becomes
                    // "msg_3", and a missing createdAtEpochMs becomes the load time, which sorts
                    // that entry last.
                    messages.add(
                        OrderChatMessageUi(
                            messageId = obj.optString("messageId", "msg_$i"),
                            orderId = obj.optString("orderId", orderId),
                            senderUid = obj.optString("senderUid", "local_uid"),
                            senderRole = obj.optString("senderRole", "CUSTOMER"),
                            senderName = obj.optString("senderName", "User"),
                            messageText = obj.optString("messageText", ""),
                            deliveryStage = obj.optString("deliveryStage", "ASSIGNED"),
                            timestampLabel = obj.optString("timestampLabel", "Just now"),
                            createdAtEpochMs = obj.optLong("createdAtEpochMs", System.currentTimeMillis()),
                            syncedToFirestore = obj.optBoolean("syncedToFirestore", false)
                        )
                    )
                }
                // Sorted again so the ordering rule holds even if the stored array was out of
                // order.
                loadedMap[orderId] = messages.sortedBy { it.createdAtEpochMs }
            }
            // Published in one assignment, so collectors see either the previous map or the
            // complete loaded one.
            _messagesByOrder.value = loadedMap
        }
    }

    /**
     * Ensures initial conversation greeting messages exist for any new assigned order,
     * helping users and riders initiate interaction immediately.
     */
    fun ensureStarterMessagesIfEmpty(order: CustomerOrder) {
        // Seeds only orders with no messages at all; once any seeded, sent or merged message
        // exists, this returns early.
        val currentMessages = _messagesByOrder.value[order.orderId]
        if (!currentMessages.isNullOrEmpty()) return
        
        // Don't start chat for searching or cancelled states
        if (order.orderStatus == OrderStatus.SEARCHING_RIDER || order.orderStatus == OrderStatus.CANCELLED) return

        // Falls back to a fixed placeholder name when no rider is assigned.
        val riderDisplayName = order.assignedRiderName ?: "Vikram Singh"
        val nowMs = System.currentTimeMillis()
        // Uses a 12-hour clock with AM/PM under a fixed US locale, so labels look the same in
        // every device language.
        val timeFmt = SimpleDateFormat("hh:mm a", Locale.US)

        // The two seeds are stamped 2 minutes and 1 minute before now, so they sort ahead of
        // anything sent later. With nowMs = 1,000,000 they get 880,000 and 940,000. Both are
        // marked synced and use the msg_seed_ prefix, which export and server merge skip, so seeds
        // stay local to each phone.
        val initialMessages = mutableListOf<OrderChatMessageUi>()
        
        // Greet from customer
        initialMessages.add(
            OrderChatMessageUi(
                messageId = "msg_seed_${order.orderId}_1",
                orderId = order.orderId,
                senderUid = "customer_seed",
                senderRole = "CUSTOMER",
                senderName = order.customerName,
                messageText = "Hi $riderDisplayName, parcel is packed and ready at ${order.pickupAddress.fullAddress}.",
                deliveryStage = "ASSIGNED",
                timestampLabel = timeFmt.format(Date(nowMs - 120000)),
                createdAtEpochMs = nowMs - 120000,
                syncedToFirestore = true
            )
        )
        
        // Greet from rider
        initialMessages.add(
            OrderChatMessageUi(
                messageId = "msg_seed_${order.orderId}_2",
                orderId = order.orderId,
                senderUid = "rider_seed",
                senderRole = "RIDER",
                senderName = riderDisplayName,
                messageText = "Hello ${order.customerName}! I have accepted your order #${order.orderId} and started live navigation.",
                deliveryStage = order.orderStatus.name,
                timestampLabel = timeFmt.format(Date(nowMs - 60000)),
                createdAtEpochMs = nowMs - 60000,
                syncedToFirestore = true
            )
        )

        // Copy and replace, so the StateFlow emits a new map instance rather than the same one
        // changed in place.
        val mutableMap = _messagesByOrder.value.toMutableMap()
        mutableMap[order.orderId] = initialMessages
        _messagesByOrder.value = mutableMap
    }

    /**
     * Initializes a real-time Firestore synchronized snapshot listener to listen to
     * cloud chat messages synced from partner devices.
     */
    fun bindFirestoreRealtimeListener(context: Context, order: CustomerOrder) {
        // Loading and seeding run before the auth check, so the chat has content on the signed-out
        // path too.
        ensureLoaded(context)
        ensureStarterMessagesIfEmpty(order)

        // Without a signed-in Firebase user, fall back to multi-phone sync only
        val user = runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()
        // When signed out, no listener is registered and no job is stored, so each call sets the
        // label again and triggers the sync again.
        if (user == null) {
            val mutableSyncStatus = _firestoreSyncStatusByOrder.value.toMutableMap()
            mutableSyncStatus[order.orderId] = "Live Multi-Phone Sync Active"
            _firestoreSyncStatusByOrder.value = mutableSyncStatus
            
            // Trigger immediate multi-phone sync
            MultiPhoneLiveSyncManager.triggerImmediateSync(context)
            return
        }

        // Skips only while a listener for this order is still running; a finished or failed job is
        // replaced by a new one.
        if (activeFirestoreJobs[order.orderId]?.isActive == true) return

        val appCtx = context.applicationContext
        val job = ioScope.launch {
            // If the repository cannot be built, the job ends quietly and the status stays as it
            // was; the job is then inactive, so a later call tries again.
            val repo = runCatching { QuickDeliveryCloudRepository(appCtx) }.getOrNull() ?: return@launch

            // Ensure the parent order exists in Cloud Firestore to host the subcollection
            runCatching {
                val existing = repo.getOrderById(order.orderId).getOrNull()
                if (existing == null) {
                    val cloudOrder = CloudDeliveryOrder.fromCustomerOrder(order, user.uid)
                    repo.createOrder(cloudOrder)
                }
            }

            // Update state
            val mutableSyncStatus = _firestoreSyncStatusByOrder.value.toMutableMap()
            mutableSyncStatus[order.orderId] = "Connected to Cloud Firestore (/delivery_orders/${order.orderId}/chat_messages)"
            _firestoreSyncStatusByOrder.value = mutableSyncStatus

            // Start streaming cloud messages in real time!
            runCatching {
                // collectLatest cancels an unfinished merge when a newer snapshot arrives. Empty
                // snapshots are ignored, so an empty cloud result never clears local messages.
                repo.observeOrderChatMessages(order.orderId).collectLatest { cloudMessages ->
                    if (cloudMessages.isEmpty()) return@collectLatest
                    mergeCloudMessages(appCtx, order.orderId, cloudMessages)
                }
            }.onFailure {
                val errorStatus = _firestoreSyncStatusByOrder.value.toMutableMap()
                errorStatus[order.orderId] = "Firestore Live Stream Standby • Instant Local Sync Active"
                _firestoreSyncStatusByOrder.value = errorStatus
            }
        }
        // Stored after launch under the order id, replacing the reference to any earlier finished
        // job.
        activeFirestoreJobs[order.orderId] = job
    }

    // Runs under chatLock, as the other writers do, so a message sent or merged meanwhile is not overwritten.
    private fun mergeCloudMessages(context: Context, orderId: String, cloudMessages: List<CloudOrderChatMessage>) = synchronized(chatLock) {
        // These labels include seconds, unlike the seed labels, which show only hours and minutes.
        val timeFmt = SimpleDateFormat("hh:mm:ss a", Locale.US)
        val existingList = (_messagesByOrder.value[orderId] ?: emptyList()).toMutableList()
        var changed = false

        for (cloudMsg in cloudMessages) {
            // A message with no server timestamp yet falls back to the current time for both its
            // sort position and its label.
            val ms = cloudMsg.createdAt?.toDate()?.time ?: System.currentTimeMillis()
            val formattedTime = cloudMsg.createdAt?.toDate()?.let { timeFmt.format(it) } ?: timeFmt.format(Date(ms))
            
            val uiMsg = OrderChatMessageUi(
                messageId = cloudMsg.id.ifBlank { "msg_${UUID.randomUUID().toString().take(8)}" },
                orderId = orderId,
                senderUid = cloudMsg.senderUid,
                senderRole = cloudMsg.senderRole,
                senderName = cloudMsg.senderName,
                messageText = cloudMsg.messageText,
                deliveryStage = cloudMsg.deliveryStage ?: "IN_TRANSIT",
                timestampLabel = formattedTime,
                createdAtEpochMs = ms,
                syncedToFirestore = true
            )

            // Matching on messageId works because sendChatMessage sends its local id to the cloud
            // as customMessageId, so the echo returns with the same id.
            val existingIndex = existingList.indexOfFirst { it.messageId == uiMsg.messageId }
            // Only unsynced local copies are replaced. A copy already marked synced is kept as it
            // is, so later cloud changes to that message are not applied here.
            if (existingIndex >= 0) {
                // Replace if it was a local offline-first message but is now cloud-confirmed
                if (!existingList[existingIndex].syncedToFirestore) {
                    existingList[existingIndex] = uiMsg
                    changed = true
                }
            } else {
                existingList.add(uiMsg)
                changed = true
            }
        }

        // Publishes and persists only when something was added or replaced, so repeated identical
        // snapshots cause no writes.
        if (changed) {
            val sorted = existingList.sortedBy { it.createdAtEpochMs }
            val mutableMap = _messagesByOrder.value.toMutableMap()
            mutableMap[orderId] = sorted
            _messagesByOrder.value = mutableMap
            persist(context, mutableMap)
        }
    }

    /**
     * Sends a chat message to Firestore cloud and registers it locally.
     */
    fun sendChatMessage(
        context: Context,
        order: CustomerOrder,
        senderRole: String,
        senderName: String,
        messageText: String
    ) {
        // Blank or whitespace-only text is rejected before any loading or state change.
        if (messageText.isBlank()) return
        ensureLoaded(context)

        val nowMs = System.currentTimeMillis()
        val timeLabel = SimpleDateFormat("hh:mm:ss a", Locale.US).format(Date(nowMs))
        // Builds the id from "msg_" and the first 12 hex characters of a dashless UUID. The same
        // id is sent to Firestore so the listener's echo matches this local entry.
        val msgId = "msg_${UUID.randomUUID().toString().replace("-", "").take(12)}"

        val user = runCatching { FirebaseAuth.getInstance().currentUser }.getOrNull()
        // When signed out, the uid is the lowercased role plus "_local"; role "RIDER" gives
        // "rider_local".
        val activeSenderUid = user?.uid ?: "${senderRole.lowercase()}_local"
        // A blank sender name falls back to the order's rider name for role "RIDER" and to the
        // customer name for any other role.
        val activeSenderName = senderName.trim().ifBlank {
            if (senderRole == "RIDER") {
                order.assignedRiderName ?: "Vikram Singh"
            } else {
                order.customerName
            }
        }

        // syncedToFirestore is true as soon as a user is signed in, before the cloud write runs,
        // so mergeCloudMessages keeps this copy instead of the echo. Locally the stage is
        // displayTitle, while the cloud gets the enum name.
        val optimisticMsg = OrderChatMessageUi(
            messageId = msgId,
            orderId = order.orderId,
            senderUid = activeSenderUid,
            senderRole = senderRole,
            senderName = activeSenderName,
            messageText = messageText.trim(),
            deliveryStage = order.orderStatus.displayTitle,
            timestampLabel = timeLabel,
            createdAtEpochMs = nowMs,
            syncedToFirestore = user != null
        )

        // Optimistic UI & Offline preservation under concurrent manual synchronization locks
        synchronized(chatLock) {
            val currentList = _messagesByOrder.value[order.orderId] ?: emptyList()
            // distinctBy keeps the first occurrence, so if the id were already present the
            // existing entry would win over the new one.
            val updatedMessages = (currentList + optimisticMsg).distinctBy { it.messageId }.sortedBy { it.createdAtEpochMs }
            val updatedMap = _messagesByOrder.value.toMutableMap()
            updatedMap[order.orderId] = updatedMessages
            _messagesByOrder.value = updatedMap
            // persist only launches a coroutine, so chatLock is not held during serialization or
            // disk work.
            persist(context, updatedMap)
        }

        // Multi-phone sync: share this message with the other phones right away
        MultiPhoneLiveSyncManager.triggerImmediateSync(context)

        // Register conversation in Firestore Cloud database if user authenticated
        if (user != null) {
            val appCtx = context.applicationContext
            // The cloud write is fire-and-forget on the IO scope; the caller returns once the
            // local copy is published.
            ioScope.launch {
                val repo = runCatching { QuickDeliveryCloudRepository(appCtx) }.getOrNull() ?: return@launch
                // Failures here are swallowed, and sending is still attempted without a parent
                // record.
                runCatching {
                    // Auto-create parent record if missing
                    val existing = repo.getOrderById(order.orderId).getOrNull()
                    if (existing == null) {
                        val cloudOrder = CloudDeliveryOrder.fromCustomerOrder(order, user.uid)
                        repo.createOrder(cloudOrder)
                    }
                }
                // Send the chat message to cloud nested subcollection
                val sendResult = repo.sendOrderChatMessage(
                    orderId = order.orderId,
                    senderRole = senderRole,
                    senderName = optimisticMsg.senderName,
                    messageText = messageText.trim(),
                    deliveryStage = order.orderStatus.name,
                    customMessageId = msgId
                )
                // On failure, the status and the message's sync flag are both left unchanged.
                if (sendResult.isSuccess) {
                    val mutableSyncStatus = _firestoreSyncStatusByOrder.value.toMutableMap()
                    mutableSyncStatus[order.orderId] = "✓ Synced to Cloud Firestore (/delivery_orders/${order.orderId}/chat_messages)"
                    _firestoreSyncStatusByOrder.value = mutableSyncStatus
                }
            }
        }
    }

    // --- OFFLINE FIRST NETWORK SYNC UTILITIES ---

    fun exportAllMessagesToJsonArray(): JSONArray {
        // Builds a flat array with one object per message across all orders; each object carries
        // its own orderId so the receiver can regroup the messages.
        val arr = JSONArray()
        // The lock only yields a consistent reference; writers replace the map rather than
        // changing it, so iterating the snapshot afterwards is stable.
        val currentMap = synchronized(chatLock) {
            _messagesByOrder.value
        }
        for ((orderId, messages) in currentMap) {
            // Seeds are left out because each device makes its own.
            val filtered = messages.filterNot { it.messageId.startsWith("msg_seed_") }
            // Only the newest 60 per order are sent. With 75 messages, the 16th through the 75th
            // go out.
            for (msg in filtered.takeLast(60)) {
                arr.put(JSONObject().apply {
                    put("messageId", msg.messageId)
                    // A blank orderId is filled from the map key, because the receiving merge
                    // drops entries that have no orderId.
                    put("orderId", msg.orderId.ifBlank { orderId })
                    put("senderUid", msg.senderUid)
                    put("senderRole", msg.senderRole)
                    put("senderName", msg.senderName)
                    put("messageText", msg.messageText)
                    put("deliveryStage", msg.deliveryStage)
                    put("timestampLabel", msg.timestampLabel)
                    put("createdAtEpochMs", msg.createdAtEpochMs)
                    put("syncedToFirestore", msg.syncedToFirestore)
                })
            }
        }
        return arr
    }

    /**
     * Adds unseen messages from another phone's export and returns only the ones actually added,
     * so the caller can react to new arrivals.
     */
    fun mergeFromServerJsonArray(context: Context, arr: JSONArray?): List<OrderChatMessageUi> {
        // A null or empty array returns before loading and changes nothing.
        if (arr == null || arr.length() == 0) return emptyList()
        ensureLoaded(context)
        val newlyAdded = mutableListOf<OrderChatMessageUi>()
        var nextMapSnapshot: Map<String, List<OrderChatMessageUi>>? = null

        synchronized(chatLock) {
            val currentMap = _messagesByOrder.value.toMutableMap()
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, and so are entries missing a messageId, orderId
                // or text after trimming.
                val obj = arr.optJSONObject(i) ?: continue
                val msgId = obj.optString("messageId", "").trim()
                val orderId = obj.optString("orderId", "").trim()
                val text = obj.optString("messageText", "").trim()
                if (msgId.isEmpty() || orderId.isEmpty() || text.isEmpty()) continue
                // Seed ids are rejected, matching their exclusion from export.
                if (msgId.startsWith("msg_seed_")) continue

                val existingList = currentMap[orderId] ?: emptyList()
                val existsAlready = existingList.any { it.messageId == msgId }
                // A known id is skipped, so a received copy never overwrites the local one or its
                // sync flag.
                if (existsAlready) continue

                // Missing fields take remote-side defaults: role RIDER, and syncedToFirestore true
                // unless the entry says otherwise.
                val uiMsg = OrderChatMessageUi(
                    messageId = msgId,
                    orderId = orderId,
                    senderUid = obj.optString("senderUid", "remote_uid"),
                    senderRole = obj.optString("senderRole", "RIDER"),
                    senderName = obj.optString("senderName", "Partner"),
                    messageText = text,
                    deliveryStage = obj.optString("deliveryStage", "IN_TRANSIT"),
                    timestampLabel = obj.optString("timestampLabel", "Just now"),
                    createdAtEpochMs = obj.optLong("createdAtEpochMs", System.currentTimeMillis()),
                    syncedToFirestore = obj.optBoolean("syncedToFirestore", true)
                )
                // currentMap is updated entry by entry, so a duplicate later in the same array is
                // caught by the existsAlready check.
                currentMap[orderId] = (existingList + uiMsg).sortedBy { it.createdAtEpochMs }
                newlyAdded.add(uiMsg)
            }
            // Publishes only when something was added and keeps a snapshot so persist can run
            // after the lock is released.
            if (newlyAdded.isNotEmpty()) {
                _messagesByOrder.value = currentMap
                nextMapSnapshot = currentMap.toMap()
            }
        }
        nextMapSnapshot?.let { persist(context, it) }
        return newlyAdded
    }

    /**
     * Clears the in-memory chats under the lock and then removes the stored JSON. Sync statuses
     * and listener jobs are left as they are, and isLoaded stays true, so ensureLoaded will not
     * reload.
     */
    fun clearAllOnReset(context: Context) {
        synchronized(chatLock) {
            _messagesByOrder.value = emptyMap()
        }
        // Removing the preference is wrapped so a failure there does not undo the in-memory clear.
        runCatching {
            context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .remove(KEY_CHAT_BY_ORDER_JSON)
                .apply()
        }
    }

    /**
     * Serializes the given snapshot on the IO scope and stores it with apply(), which queues the
     * disk write asynchronously.
     */
    private fun persist(context: Context, map: Map<String, List<OrderChatMessageUi>>) {
        val appCtx = context.applicationContext
        ioScope.launch {
            runCatching {
                val root = JSONObject()
                for ((orderId, list) in map) {
                    val arr = JSONArray()
                    // Only the last 60 messages per order are stored, so older ones are gone after
                    // the next load.
                    for (msg in list.takeLast(60)) {
                        arr.put(JSONObject().apply {
                            put("messageId", msg.messageId)
                            put("orderId", msg.orderId)
                            put("senderUid", msg.senderUid)
                            put("senderRole", msg.senderRole)
                            put("senderName", msg.senderName)
                            put("messageText", msg.messageText)
                            put("deliveryStage", msg.deliveryStage)
                            put("timestampLabel", msg.timestampLabel)
                            put("createdAtEpochMs", msg.createdAtEpochMs)
                            put("syncedToFirestore", msg.syncedToFirestore)
                        })
                    }
                    root.put(orderId, arr)
                }
                // The whole JSON object replaces the previous value under the single key.
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_CHAT_BY_ORDER_JSON, root.toString())
                    .apply()
            }
        }
    }
}
