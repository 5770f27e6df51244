/*
 * Runs one two-way sync cycle between this device and a sync server while holding a shared mutex.
 * It loads the local managers and gathers the non-demo orders, proofs and side data into one JSON
 * payload. It then POSTs that payload with signed headers to each endpoint in turn, starting with
 * the last one that worked, until one returns an acceptable body. If every endpoint fails, only
 * the sync status changes. On success it applies the server reset epoch, merges side data and
 * chat, merges orders one by one by status rank, rejection lists and assignment changes, and then
 * publishes connection stats to the sync status flow.
 */
package com.example.data.cloud

import android.content.Context
import android.os.Build
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.OrderProofRegistry
import com.example.data.model.OrderStatus
import com.example.data.repository.SharedOrderRepository
import com.example.security.OrderAlertSoundManager
import com.example.security.QuickDeliverySecurityGuard
import com.example.ui.components.FcmOrderNotificationManager
import com.example.ui.components.OrderLiveChatManager
import com.example.ui.components.RiderFeedbackManager
import com.example.ui.components.SosSafetySupportManager
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// ─── Build + send one sync request ───────────────────────────────────────

internal suspend fun singleSyncCycleBlock(context: Context, forceResetServer: Boolean) {
    // The whole cycle runs under the mutex, so a second caller waits until this cycle has read
    // local state, talked to the server and written back its merge. Two cycles cannot interleave
    // their writes to the order flow.
    MultiPhoneLiveSyncManager.syncMutex.withLock {
        val repo = SharedOrderRepository.getInstance(context)
        // Every manager is loaded before anything is exported, so the payload reflects persisted
        // state and not empty in-memory defaults.
        AutomatedFairRiderAssignmentEngine.ensureCleanInitialDatabaseState(repo)
        RiderRegistrationApprovalManager.ensureLoaded(context)
        QuickDeliveryOperationsManager.ensureLoaded(context)
        OrderLiveChatManager.ensureLoaded(context)
        SosSafetySupportManager.ensureLoaded(context)

        // Demo orders are never uploaded, and the merge below also skips them on the way in.
        val localOrders = repo.orders.value.filterNot { it.orderId in MultiPhoneLiveSyncManager.DEMO_ORDER_IDS }
        val pickupProofs = OrderProofRegistry.pickupProofsByOrder.value
        val deliveryProofs = OrderProofRegistry.deliveryProofsByOrder.value
        val deviceId = MultiPhoneLiveSyncManager.getOrInitDeviceId(context)
        // A blank locked role is sent as "UNIFIED". The same defaulted value is used for headers,
        // alert checks and chat filtering.
        val role = MultiPhoneLiveSyncManager._lockedPhoneRole.value.ifBlank { "UNIFIED" }
        val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        FcmOrderNotificationManager.ensureInitialized(context)
        val fcmToken = FcmOrderNotificationManager.fcmToken.value

        // On rider devices, the first rider's current position is copied into every active order,
        // meaning any status other than searching, delivered or cancelled. A position of exactly
        // 0.0, 0.0 counts as no fix and is skipped.
        if (role == "RIDER") {
            val rider = repo.riders.value.firstOrNull()?.takeIf { it.currentLat != 0.0 || it.currentLng != 0.0 }
            if (rider != null) {
                localOrders.filter {
                    it.orderStatus != OrderStatus.SEARCHING_RIDER &&
                        it.orderStatus != OrderStatus.DELIVERED &&
                        it.orderStatus != OrderStatus.CANCELLED
                }.forEach { order ->
                    QuickDeliveryOperationsManager.updateRiderCoordsForOrder(
                        context,
                        order.orderId,
                        rider.currentLat,
                        rider.currentLng
                    )
                }
            }
        }

        // If there is no rider, both coordinates fall back to 0.0, so the payload check below
        // leaves them out.
        val deviceLat = repo.riders.value.firstOrNull()?.currentLat ?: 0.0
        val deviceLng = repo.riders.value.firstOrNull()?.currentLng ?: 0.0

        // The payload is built once and the same object is re-sent to every endpoint that is
        // tried.
        val payload = JSONObject().apply {
            put("deviceId", deviceId)
            put("role", role)
            put("deviceModel", deviceModel)
            // The FCM token is left out while it is blank or still contains the word "connecting".
            if (fcmToken.isNotBlank() && !fcmToken.contains("connecting")) {
                put("fcmToken", fcmToken)
            }
            if (role == "RIDER" && (deviceLat != 0.0 || deviceLng != 0.0)) {
                put("deviceLat", deviceLat)
                put("deviceLng", deviceLng)
            }
            if (forceResetServer) {
                // The reset epoch sent is never earlier than the current clock. For example, a
                // local epoch of 0 is sent as the current time in milliseconds.
                put("resetEpochMs", MultiPhoneLiveSyncManager.localResetEpochMs.coerceAtLeast(System.currentTimeMillis()))
            }
            put(
                "orders",
                JSONArray().apply {
                    localOrders.forEach { order ->
                        put(
                            MultiPhoneLiveSyncManager.serializeOrderToJson(
                                order,
                                pickupProofs[order.orderId],
                                deliveryProofs[order.orderId]
                            )
                        )
                    }
                }
            )
            put("riderRegistrations", RiderRegistrationApprovalManager.exportAllToJsonArray())
            val opsPayload = QuickDeliveryOperationsManager.exportOpsPayloadJson()
            // optJSONArray returns null for a missing key, and org.json's put with a null value
            // leaves the key out. The lines below use let to get the same result explicitly.
            put("promoCoupons", opsPayload.optJSONArray("promoCoupons"))
            put("withdrawalRequests", opsPayload.optJSONArray("withdrawalRequests"))
            put("supportTickets", opsPayload.optJSONArray("supportTickets"))
            put("codSettlements", opsPayload.optJSONArray("codSettlements"))
            put("disputeRecords", opsPayload.optJSONArray("disputeRecords"))
            put("riderDocExpiries", opsPayload.optJSONArray("riderDocExpiries"))
            opsPayload.optJSONObject("remoteFeatureFlags")?.let { put("remoteFeatureFlags", it) }
            opsPayload.optJSONObject("waitTimerStartByOrder")?.let { put("waitTimerStartByOrder", it) }
            opsPayload.optJSONObject("riderLiveCoordsByOrder")?.let { put("riderLiveCoordsByOrder", it) }
            opsPayload.optJSONArray("orderTimelineEvents")?.let { put("orderTimelineEvents", it) }
            opsPayload.optJSONArray("unreachableByOrder")?.let { put("unreachableByOrder", it) }
            opsPayload.optJSONArray("b2bAccounts")?.let { put("b2bAccounts", it) }
            // Feedback is loaded here, inside the payload builder, just before its ratings and
            // tips are exported.
            RiderFeedbackManager.ensureLoaded(context)
            put("orderRatings", RiderFeedbackManager.exportRatingsAndTipsToJsonArray())
            put("chatMessages", OrderLiveChatManager.exportAllMessagesToJsonArray())
            put("sosAlerts", SosSafetySupportManager.exportAlertsToJsonArray())
        }

        // The last endpoint that worked goes first, followed by the configured list minus that
        // entry. With endpoints [A, B, C] and B as the last working one, the order is [B, A, C].
        val endpoints = buildList {
            MultiPhoneLiveSyncManager.lastWorkingEndpoint?.let { add(it) }
            MultiPhoneLiveSyncManager.LIVE_SYNC_ENDPOINTS.forEach { if (it != MultiPhoneLiveSyncManager.lastWorkingEndpoint) add(it) }
        }
        // One timestamp and one signature are computed for the cycle and reused in every attempt's
        // headers.
        val syncTs = System.currentTimeMillis()
        val syncSig = QuickDeliverySecurityGuard.computeSyncIntegritySignature(deviceId, role, syncTs)
        var response: JSONObject? = null
        var usedEndpoint = ""
        var latencyMs = 0L
        var failReason = ""
        // The connection flag from the previous cycle decides the timeouts. Devices that were
        // offline get longer timeouts on primary endpoints.
        val riderOffline = !MultiPhoneLiveSyncManager._syncStatus.value.isConnected

        for (endpoint in endpoints) {
            val t0 = System.currentTimeMillis()
            val isPrimaryEndpoint = endpoint.contains("parcelrun.example", ignoreCase = true) ||
                    endpoint.contains("onrender.com", ignoreCase = true)
            // Primary endpoints are recognised by host substrings. They get 15 s to connect when
            // offline and 10 s otherwise, while all other endpoints get 2.5 s.
            val connectTimeout = when {
                isPrimaryEndpoint && riderOffline -> 15_000
                isPrimaryEndpoint -> 10_000
                else -> 2_500
            }
            // Read timeouts follow the same split: 28 s for a primary endpoint when offline, 15 s
            // for a primary endpoint otherwise, and 3 s for the rest.
            val readTimeout = when {
                isPrimaryEndpoint && riderOffline -> 28_000
                isPrimaryEndpoint -> 15_000
                else -> 3_000
            }
            // Any exception in the attempt, such as a timeout, a bad URL or an unparseable body,
            // becomes a null result. Its message, cut to 80 characters, is kept as the failure
            // reason.
            val parsed: JSONObject? = runCatching {
                val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    this.connectTimeout = connectTimeout
                    this.readTimeout = readTimeout
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("X-QD-App-Client", "ParcelRun-Android-v6.3.1")
                    setRequestProperty("X-QD-App-Role", role)
                    setRequestProperty("X-QD-Sync-Ts", syncTs.toString())
                    setRequestProperty("X-QD-Sync-Sig", syncSig)
                }
                try {
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use {
                        it.write(payload.toString())
                        it.flush()
                    }
                    // A non-2xx reply records the HTTP code and host as the reason. The error
                    // stream is drained, and the attempt counts as failed.
                    if (conn.responseCode !in 200..299) {
                        failReason = "HTTP ${conn.responseCode} from ${URL(endpoint).host}"
                        runCatching { conn.errorStream?.use { it.readBytes() } }
                        null
                    } else {
                        val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                        // A 2xx body is accepted only if it has an "orders" key or "ok": true. Any
                        // other JSON counts as a failure and leaves the earlier failure reason
                        // unchanged.
                        JSONObject(body).takeIf { it.has("orders") || it.optBoolean("ok", false) }
                    }
                } finally {
                    // The connection is disconnected on the success, error and exception paths
                    // alike.
                    conn.disconnect()
                }
            }.getOrElse { err ->
                failReason = err.message?.take(80) ?: "Network unreachable"
                null
            }
            // The first accepted response stops the loop and becomes the preferred endpoint for
            // the next cycle.
            if (parsed != null) {
                response = parsed
                MultiPhoneLiveSyncManager.lastWorkingEndpoint = endpoint
                usedEndpoint = runCatching { URL(endpoint).host }.getOrDefault(endpoint)
                // Latency is clamped to at least 1 ms, so a successful sync never reports 0.
                latencyMs = (System.currentTimeMillis() - t0).coerceAtLeast(1L)
                break
            }
            // A preferred endpoint that just failed is forgotten, so the next cycle tries the
            // configured order from the start.
            if (MultiPhoneLiveSyncManager.lastWorkingEndpoint == endpoint) MultiPhoneLiveSyncManager.lastWorkingEndpoint = null
        }

        val body = response
        // When every endpoint has failed, only the connection flag and the error text change. The
        // other status fields keep their last values, and nothing is merged.
        if (body == null) {
            MultiPhoneLiveSyncManager._syncStatus.value = MultiPhoneLiveSyncManager._syncStatus.value.copy(
                isConnected = false,
                lastSyncError = failReason.ifBlank { "Server unreachable — check internet" }
            )
            return@withLock
        }

        // A missing reset epoch reads as 0, which triggers neither branch below.
        val serverResetEpochMs = body.optLong("resetEpochMs", 0L)
        val orderFlow = MultiPhoneLiveSyncManager.getMutableOrdersFlow(repo)
        // A newer server epoch wipes local orders, chat and SOS data, but only when a local epoch
        // already exists. For example, local 1000 and server 2000 wipes everything, while local 0
        // and server 2000 only adopts 2000.
        if (serverResetEpochMs > MultiPhoneLiveSyncManager.localResetEpochMs && MultiPhoneLiveSyncManager.localResetEpochMs > 0) {
            MultiPhoneLiveSyncManager.localResetEpochMs = serverResetEpochMs
            orderFlow?.value = emptyList()
            OrderLiveChatManager.clearAllOnReset(context)
            SosSafetySupportManager.clearAllOnReset(context)
        } else if (MultiPhoneLiveSyncManager.localResetEpochMs == 0L && serverResetEpochMs > 0) {
            MultiPhoneLiveSyncManager.localResetEpochMs = serverResetEpochMs
        }

        // Registrations, operations data, ratings, SOS alerts and chat are merged before orders.
        // Each call receives null when its key is missing.
        RiderRegistrationApprovalManager.mergeFromServerJsonArray(context, body.optJSONArray("riderRegistrations"))
        QuickDeliveryOperationsManager.mergeFromServerPayload(context, body)
        RiderFeedbackManager.mergeRatingsAndTipsFromJsonArray(context, body.optJSONArray("orderRatings"))
        SosSafetySupportManager.mergeFromServerJsonArray(context, body.optJSONArray("sosAlerts"))
        val merged = OrderLiveChatManager.mergeFromServerJsonArray(context, body.optJSONArray("chatMessages"))
        // A chat notification is dispatched for each merged message whose sender role differs from
        // this device's role. Messages with a seeded id prefix are skipped.
        merged.forEach { msg ->
            if (!msg.senderRole.equals(role, ignoreCase = true) && !msg.messageId.startsWith("msg_seed_")) {
                FcmOrderNotificationManager.dispatchIncomingChatNotification(context, msg)
            }
        }
        val remoteOrders = body.optJSONArray("orders") ?: JSONArray()

        // An empty or missing remote order list leaves local orders untouched. Orders are never
        // deleted by this merge, only added or updated.
        if (orderFlow != null && remoteOrders.length() > 0) {
            val currentOrders = orderFlow.value.filterNot { it.orderId in MultiPhoneLiveSyncManager.DEMO_ORDER_IDS }
            // The working map is keyed by order id, so a remote entry replaces or updates the
            // local order with the same id.
            val merged = currentOrders.associateBy { it.orderId }.toMutableMap()
            var changed = false

            for (i in 0 until remoteOrders.length()) {
                // Non-object entries, blank ids and demo ids are skipped.
                val node = remoteOrders.optJSONObject(i) ?: continue
                val orderId = node.optString("orderId", "").trim()
                if (orderId.isEmpty() || orderId in MultiPhoneLiveSyncManager.DEMO_ORDER_IDS) continue

                // A remote proof is saved only when none exists locally, so a local proof is never
                // overwritten. Proofs are stored even if the order itself fails to deserialize
                // below.
                node.optJSONObject("pickupProof")?.let { pickNode ->
                    val proof = MultiPhoneLiveSyncManager.parsePickupProof(pickNode, orderId)
                    if (proof != null && OrderProofRegistry.getPickupProof(orderId) == null) {
                        OrderProofRegistry.savePickupProof(proof)
                    }
                }
                node.optJSONObject("deliveryProof")?.let { delNode ->
                    val proof = MultiPhoneLiveSyncManager.parseDeliveryProof(delNode, orderId)
                    if (proof != null && OrderProofRegistry.getDeliveryProof(orderId) == null) {
                        OrderProofRegistry.saveDeliveryProof(proof)
                    }
                }

                val incoming = MultiPhoneLiveSyncManager.deserializeOrderFromJson(node) ?: continue
                val existing = merged[orderId]
                // The device's first rider stands for "me" when checking whether this device
                // already rejected an incoming order.
                val assignmentRider = repo.riders.value.firstOrNull()
                val assignedRiderId = assignmentRider?.riderId

                // An order unknown locally is taken as-is, with no rank comparison.
                if (existing == null) {
                    merged[orderId] = incoming
                    changed = true
                    // Both the raw locked role and the defaulted role are checked, so either one
                    // being RIDER qualifies the device for alerts.
                    val myRole = MultiPhoneLiveSyncManager._lockedPhoneRole.value
                    val isAlreadyRejectedByMe = assignedRiderId != null &&
                        incoming.rejectedByRiderIds.contains(assignedRiderId)
                    // Only ring the alert for rider devices, and only if this rider has NOT already
                    // rejected this order.
                    if ((myRole == "RIDER" || role == "RIDER") &&
                        incoming.orderStatus == OrderStatus.SEARCHING_RIDER &&
                        !isAlreadyRejectedByMe &&
                        OrderAlertSoundManager.shouldAlertForOrder(orderId) &&
                        MultiPhoneLiveSyncManager.alertedOrderIds.add(orderId)
                    ) {
                        // The alert rings at most once per order id, because alertedOrderIds.add
                        // must report the id as newly added. Failures of the sound call are
                        // ignored.
                        runCatching { OrderAlertSoundManager.startLoudOrderAlert(context, orderId) }
                    }
                    continue
                }

                // Ranks order the statuses, and a higher rank means the remote status is further
                // along.
                val remoteStatusRank = MultiPhoneLiveSyncManager.statusRank(incoming.orderStatus)
                val localStatusRank = MultiPhoneLiveSyncManager.statusRank(existing.orderStatus)
                // The rejection lists are united without duplicates, with local ids first. Local
                // [A] and remote [A, B] give [A, B].
                val mergedRejectedIds = (existing.rejectedByRiderIds + incoming.rejectedByRiderIds).distinct()
                // Using the example above, the merged size of 2 is greater than the local size of
                // 1, so the remote side has added a rejection.
                val rejectionListExpandedFromRemote =
                    incoming.rejectedByRiderIds.size > existing.rejectedByRiderIds.size ||
                        mergedRejectedIds.size > existing.rejectedByRiderIds.size

                // If the server reopened the order after a new rejection and the local order is
                // still searching, assigned or at pickup, the local order must return to the pool.
                val remoteRollbackAfterRiderReject =
                    incoming.orderStatus == OrderStatus.SEARCHING_RIDER &&
                        rejectionListExpandedFromRemote &&
                        (existing.orderStatus == OrderStatus.SEARCHING_RIDER ||
                            existing.orderStatus == OrderStatus.RIDER_ASSIGNED ||
                            existing.orderStatus == OrderStatus.ARRIVED_AT_PICKUP)

                // A remote assignment to a rider who appears in the merged rejection list is
                // stale. It is ignored while the local order is searching.
                val staleAssignedWhileInSearchingPool =
                    existing.orderStatus == OrderStatus.SEARCHING_RIDER &&
                        incoming.orderStatus == OrderStatus.RIDER_ASSIGNED &&
                        !incoming.assignedRiderId.isNullOrBlank() &&
                        mergedRejectedIds.contains(incoming.assignedRiderId)

                // When any rider rejects an active order, reopen the pool locally.
                if (remoteRollbackAfterRiderReject) {
                    // The remote quick note wins when present, and the local note is kept
                    // otherwise.
                    val quickNote = incoming.latestRiderQuickNote ?: existing.latestRiderQuickNote
                    // The rollback clears all assigned-rider fields but keeps non-blank remote
                    // OTPs, and the fare seal is revalidated on the rebuilt order.
                    val synced = MultiPhoneLiveSyncManager.ensureValidLocalFareSeal(
                        existing.copy(
                            orderStatus = OrderStatus.SEARCHING_RIDER,
                            pickupOtp = if (incoming.pickupOtp.isNotBlank()) incoming.pickupOtp else existing.pickupOtp,
                            deliveryOtp = if (incoming.deliveryOtp.isNotBlank()) incoming.deliveryOtp else existing.deliveryOtp,
                            assignedRiderId = null,
                            assignedRiderName = null,
                            assignedRiderPhone = null,
                            assignedRiderVehicle = null,
                            latestRiderQuickNote = quickNote,
                            rejectedByRiderIds = mergedRejectedIds
                        )
                    )
                    merged[orderId] = synced
                    // The order's wait timer is cleared because the order has no rider any more.
                    QuickDeliveryOperationsManager.clearWaitTimerForOrder(context, orderId)
                    changed = true
                    continue
                }

                if (staleAssignedWhileInSearchingPool) continue

                // An assignment counts as just applied when the local order had no rider id and
                // the remote order has one.
                val assignmentJustApplied = existing.assignedRiderId.isNullOrBlank() &&
                    !incoming.assignedRiderId.isNullOrBlank()
                val quickNoteChanged = existing.latestRiderQuickNote != incoming.latestRiderQuickNote &&
                    !incoming.latestRiderQuickNote.isNullOrBlank()
                val rejectionListChanged = mergedRejectedIds.size > existing.rejectedByRiderIds.size

                // If the remote status is not ahead and nothing new has arrived in assignment,
                // notes or rejections, the local order wins. Only its fare seal may be refreshed.
                if (remoteStatusRank <= localStatusRank &&
                    !assignmentJustApplied &&
                    !quickNoteChanged &&
                    !rejectionListChanged
                ) {
                    val fareSealed = MultiPhoneLiveSyncManager.ensureValidLocalFareSeal(existing)
                    // The map is updated, and the change flagged, only when resealing actually
                    // produced a different seal.
                    if (fareSealed.fareSeal != existing.fareSeal) {
                        merged[orderId] = fareSealed
                        changed = true
                    }
                    continue
                }

                // The higher-ranked status wins, and ties go to the remote side. For example, with
                // remote rank 3 and local rank 3, the remote status is used.
                val resolvedStatus = if (remoteStatusRank >= localStatusRank) incoming.orderStatus else existing.orderStatus

                // Non-null remote rider fields and non-blank remote OTPs override local values,
                // and local values fill the gaps. The result is resealed before it is stored.
                merged[orderId] = MultiPhoneLiveSyncManager.ensureValidLocalFareSeal(
                    existing.copy(
                        orderStatus = resolvedStatus,
                        pickupOtp = if (incoming.pickupOtp.isNotBlank()) incoming.pickupOtp else existing.pickupOtp,
                        deliveryOtp = if (incoming.deliveryOtp.isNotBlank()) incoming.deliveryOtp else existing.deliveryOtp,
                        assignedRiderId = incoming.assignedRiderId ?: existing.assignedRiderId,
                        assignedRiderName = incoming.assignedRiderName ?: existing.assignedRiderName,
                        assignedRiderPhone = incoming.assignedRiderPhone ?: existing.assignedRiderPhone,
                        assignedRiderVehicle = incoming.assignedRiderVehicle ?: existing.assignedRiderVehicle,
                        latestRiderQuickNote = incoming.latestRiderQuickNote ?: existing.latestRiderQuickNote,
                        rejectedByRiderIds = mergedRejectedIds
                    )
                )
                changed = true
            }

            if (changed) {
                // The position of each id in the server's list is recorded so the published list
                // follows the server's order.
                val orderedKeys = HashMap<String, Int>().apply {
                    for (i in 0 until remoteOrders.length()) {
                        val id = remoteOrders.optJSONObject(i)?.optString("orderId", "")?.trim().orEmpty()
                        if (id.isNotEmpty()) put(id, i)
                    }
                }
                // Orders that exist only locally sort to the end with Int.MAX_VALUE. sortedBy is
                // stable, so they keep their map order among themselves.
                orderFlow.value = merged.values.sortedBy { order -> orderedKeys[order.orderId] ?: Int.MAX_VALUE }
                // Notification dispatch runs on the newly published list, and any failure is
                // ignored so it cannot abort the sync.
                runCatching { FcmOrderNotificationManager.observeOrdersAndDispatchFcmNotifications(context, orderFlow.value) }
            }
        }

        // The order alert stops once no order in the repository is still searching for a rider.
        if (repo.orders.value.none { it.orderStatus == OrderStatus.SEARCHING_RIDER }) {
            runCatching { OrderAlertSoundManager.stopOrderAlert() }
        }

        // A device entry without a role counts as "PHONE". Non-object entries are skipped.
        val devices = body.optJSONArray("connectedDevices") ?: JSONArray()
        val roles = buildList {
            for (i in 0 until devices.length()) {
                val dev = devices.optJSONObject(i)
                if (dev != null) add(dev.optString("role", "PHONE"))
            }
        }
        // The security stats are optional, and both counters fall back to 0 when they or their
        // keys are absent.
        val security = body.optJSONObject("securityStats")
        // The time label uses the device's local clock, formatted as HH:mm:ss.
        val timeStr = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())

        // At least one connected phone is always reported. The role summary lists distinct roles
        // joined with " + ", or this device's role alone when the server lists none, and the error
        // text is cleared.
        MultiPhoneLiveSyncManager._syncStatus.value = MultiPhoneLiveSyncManager._syncStatus.value.copy(
                isConnected = true,
                activePhoneRole = role,
                syncedOrdersCount = repo.orders.value.size,
                connectedPhonesCount = devices.length().coerceAtLeast(1),
                connectedRolesSummary = roles.ifEmpty { listOf(role) }.distinct().joinToString(" + "),
                lastSyncTimeLabel = timeStr,
                activeEndpointHost = usedEndpoint,
                lastLatencyMs = latencyMs,
                blockedFakeOrdersCount = security?.optInt("blockedFakeOrders", 0) ?: 0,
                rateLimitedRequestsCount = security?.optInt("rateLimitedRequests", 0) ?: 0,
                lastSyncError = ""
            )
    }
}
