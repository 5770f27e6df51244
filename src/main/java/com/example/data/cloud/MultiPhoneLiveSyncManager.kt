/*
 * Keeps delivery orders in step across several phones through a remote HTTP live-sync server, and
 * sends signed e-mail OTP requests to the same hosts. A single shared object holds the device id,
 * the role the phone is locked to, and status flows for other code to observe. A background loop
 * on an IO coroutine scope runs a sync cycle every few seconds, and triggerImmediateSync sets
 * flags that bring the next cycle forward and can ask it to reset server data. Orders travel as
 * flat JSON: serializeOrderToJson writes an order and its optional proofs, and
 * deserializeOrderFromJson rebuilds it with defaults and a fresh fare seal. postSignedAuthJson
 * tries each host in turn, starting with the last one that answered successfully.
 */
package com.example.data.cloud

import android.content.Context
import com.example.data.model.AddressDetails
import com.example.data.model.CustomerOrder
import com.example.data.model.CustomerPaymentMethod
import com.example.data.model.DeliveryProof
import com.example.data.model.OrderStatus
import com.example.data.model.PackageDetails
import com.example.data.model.PackageType
import com.example.data.model.PaymentVerificationStatus
import com.example.data.model.PickupProof
import com.example.data.model.VehicleType
import com.example.data.repository.SharedOrderRepository
import com.example.security.CryptoSecurityEngine
import com.example.security.QuickDeliverySecurityGuard
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object there is one instance per process, so every caller shares its flags, mutex,
 * flows and coroutine scope.
 */
object MultiPhoneLiveSyncManager {
    /**
     * Private preferences file that stores the device id and the locked role.
     */
    private const val PREFS_NAME = "quick_delivery_multi_phone_live_sync_prefs"
    private const val KEY_DEVICE_ID = "device_id"
    private const val KEY_LOCKED_ROLE = "locked_phone_role"

    // -Dquickdelivery.liveSyncUrl=http://HOST:PORT/api/live-sync names a live-sync server (for example the
    // stand-in in stubs/live-sync-server) that replaces these hosts for the sync and the e-mail OTP calls.
    private val liveSyncUrlSetting: String? get() = System.getProperty("quickdelivery.liveSyncUrl")?.takeIf { it.isNotBlank() }

    /**
     * A getter, so the system property is read again on every access. When the property is set,
     * only that single URL is used; otherwise the four hosts are tried in this order. Every entry
     * must contain "/api/live-sync", because postSignedAuthJson swaps that segment for other API
     * paths.
     */
    internal val LIVE_SYNC_ENDPOINTS get() = liveSyncUrlSetting?.let { listOf(it) } ?: listOf(
        "https://sync.primary-host.example/api/live-sync",
        "https://sync.backup-host.example/api/live-sync",
        "https://dev.cloud-host.example/api/live-sync",
        "https://pre.cloud-host.example/api/live-sync"
    )

    /**
     * Volatile so a host recorded on one IO thread is seen by the others. It is kept in its
     * "/api/live-sync" form, whichever API path produced it.
     */
    @Volatile
    internal var lastWorkingEndpoint: String? = null

    /**
     * SupervisorJob means one failed launched coroutine does not cancel the scope, so the periodic
     * loop and one-off immediate syncs stay independent.
     */
    private val syncScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val syncMutex = Mutex()
    /**
     * Backed by ConcurrentHashMap, so adds and lookups from several IO threads need no extra lock.
     */
    internal val alertedOrderIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * Changed with copy() on the current value, so fields that are not named keep their previous
     * contents.
     */
    internal val _syncStatus = MutableStateFlow(LivePhoneSyncStatus())
    val syncStatus: StateFlow<LivePhoneSyncStatus> = _syncStatus.asStateFlow()

    /**
     * Holds "UNIFIED" until resolveLockedPhoneRole or setLockedPhoneRole sets a role.
     */
    internal val _lockedPhoneRole = MutableStateFlow("UNIFIED")
    val lockedPhoneRole: StateFlow<String> = _lockedPhoneRole.asStateFlow()

    // Background syncing is skipped when running under Robolectric, unless quickdelivery.liveSyncUrl is set
    private val isRobolectricUnitTest: Boolean by lazy {
        // Class.forName throws when the class is not on the classpath, and runCatching turns that
        // into false. Because of lazy, the lookup happens once.
        runCatching {
            Class.forName("org.robolectric.Robolectric")
            true
        }.getOrDefault(false)
    }

    // Built-in demo order ids
    internal val DEMO_ORDER_IDS = setOf("QD-7001", "QD-6204", "QD-5910", "QD-5402", "ORD-1001", "ORD-1002")

    /**
     * Set by triggerImmediateSync and cleared by the loop, which then waits the shorter 2.5 s
     * debounce instead of the 6 s period.
     */
    @Volatile
    internal var pendingImmediateSync = false

    /**
     * Read and cleared together inside a block synchronized on this object, so only one cycle uses
     * a given reset request.
     */
    @Volatile
    internal var pendingForceResetServer = false

    /**
     * Wall-clock milliseconds of the last local reset. It stays 0 until notifyOrdersReset runs in
     * this process.
     */
    @Volatile
    internal var localResetEpochMs = 0L

    /**
     * Creates the id once and then reuses it; a blank stored value is treated as missing. Example:
     * a random UUID 3f2a9c1e-7b... loses its dashes, keeps its first 8 characters and is
     * uppercased, giving "PH-3F2A9C1E". apply() writes in the background, while the new id is
     * returned straight away.
     */
    fun getOrInitDeviceId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedId = prefs.getString(KEY_DEVICE_ID, null)
        if (!savedId.isNullOrBlank()) return savedId

        val newId = "PH-" + UUID.randomUUID().toString().replace("-", "").take(8).uppercase(Locale.ROOT)
        prefs.edit().putString(KEY_DEVICE_ID, newId).apply()
        return newId
    }

    /**
     * An explicit build-config role wins once trimmed and uppercased, so " rider " becomes RIDER.
     * Any other value, including blank, falls through to the package-name suffix, and anything
     * unrecognised becomes UNIFIED. The result goes into the flow but is not written to
     * preferences.
     */
    fun resolveLockedPhoneRole(context: Context, buildConfigRole: String): String {
        val role = buildConfigRole.trim().uppercase(Locale.ROOT)
        if (role == "ADMIN" || role == "RIDER" || role == "CUSTOMER") {
            _lockedPhoneRole.value = role
            return role
        }

        val pkg = context.packageName.lowercase(Locale.ROOT)
        val derived = when {
            pkg.endsWith(".customer") || pkg.endsWith(".cust01") -> "CUSTOMER"
            pkg.endsWith(".rider") || pkg.endsWith(".ride02") -> "RIDER"
            pkg.endsWith(".admin") || pkg.endsWith(".admn03") -> "ADMIN"
            else -> "UNIFIED"
        }
        _lockedPhoneRole.value = derived
        return derived
    }

    /**
     * Stores the normalised string without checking it against the known roles. It updates both
     * the role flow and the status, then asks for an early sync so other phones see the change.
     */
    fun setLockedPhoneRole(context: Context, role: String) {
        val cleanRole = role.trim().uppercase(Locale.ROOT)
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_LOCKED_ROLE, cleanRole).apply()
        _lockedPhoneRole.value = cleanRole
        _syncStatus.value = _syncStatus.value.copy(
            activePhoneRole = cleanRole
        )
        triggerImmediateSync(context)
    }

    /**
     * The timestamp is recorded before the trigger, so the forced-reset cycle can read the new
     * epoch.
     */
    fun notifyOrdersReset(context: Context) {
        localResetEpochMs = System.currentTimeMillis()
        triggerImmediateSync(context, forceResetServer = true)
    }

    /**
     * Skips itself under Robolectric unless a live-sync URL is configured. A non-blank role hint
     * updates the status on every call, even when the loop is already running.
     */
    fun startBackgroundMultiPhoneSync(context: Context, activeRoleHint: String = "") {
        if (isRobolectricUnitTest && liveSyncUrlSetting == null) return

        val appContext = context.applicationContext
        if (activeRoleHint.isNotBlank()) {
            _syncStatus.value = _syncStatus.value.copy(
                activePhoneRole = activeRoleHint,
            )
        }
        
        synchronized(this) {
            // Check-and-set under the lock, so repeated or concurrent calls launch only one loop.
            if (isLoopStarted) return
            isLoopStarted = true
        }

        // Timing: 2.5 s before the first cycle. After that, a pending immediate request runs a
        // cycle and waits 2.5 s, a normal cycle waits 6 s, and an exception waits 6.5 s before the
        // loop tries again.
        syncScope.launch {
            // Short startup delay before the first cycle
            delay(2500)
            while (true) {
                try {
                    if (pendingImmediateSync) {
                        // Cleared before the cycle runs, so a trigger that arrives during the
                        // cycle sets the flag again and is handled on the next pass.
                        pendingImmediateSync = false
                        val forceReset = synchronized(this@MultiPhoneLiveSyncManager) {
                            val requested = pendingForceResetServer
                            pendingForceResetServer = false
                            requested
                        }
                        performSingleSyncCycle(appContext, forceResetServer = forceReset)
                        delay(2500) // debounce immediate sync
                    } else {
                        performSingleSyncCycle(appContext, forceResetServer = false)
                        delay(6000) // periodic sync loop
                    }
                } catch (_: Exception) {
                    delay(6500)
                }
            }
        }
    }

    private var isLoopStarted = false

    /**
     * Does two things: it raises the flags for the loop, and it launches its own one-off cycle
     * after 2.5 s, which runs even if the loop was never started. Whichever reads
     * pendingForceResetServer first gets the reset; the other runs a normal cycle.
     */
    fun triggerImmediateSync(context: Context, forceResetServer: Boolean = false) {
        if (isRobolectricUnitTest && liveSyncUrlSetting == null) return

        val appContext = context.applicationContext
        pendingImmediateSync = true
        if (forceResetServer) {
            pendingForceResetServer = true
        }
        syncScope.launch {
            delay(2500)
            val forceReset = synchronized(this@MultiPhoneLiveSyncManager) {
                val requested = pendingForceResetServer
                pendingForceResetServer = false
                requested
            }
            performSingleSyncCycle(appContext, forceResetServer = forceReset)
        }
    }

    /**
     * Maps the lifecycle to ascending numbers, for example PICKED_UP 4 is greater than
     * RIDER_ASSIGNED 2, with CANCELLED highest at 7. The when covers the enum exhaustively, so
     * adding a status fails to compile until it gets a rank here.
     */
    fun statusRank(status: OrderStatus): Int {
        return when (status) {
            OrderStatus.SEARCHING_RIDER -> 1
            OrderStatus.RIDER_ASSIGNED -> 2
            OrderStatus.ARRIVED_AT_PICKUP -> 3
            OrderStatus.PICKED_UP -> 4
            OrderStatus.IN_TRANSIT -> 5
            OrderStatus.DELIVERED -> 6
            OrderStatus.CANCELLED -> 7
        }
    }

    // Reads the repository's private orders flow so it can be updated in place
    @Suppress("UNCHECKED_CAST")
    internal fun getMutableOrdersFlow(repo: SharedOrderRepository): MutableStateFlow<List<CustomerOrder>>? {
        // Depends on the field name "_orders" exactly. A missing field, a denied access or a value
        // that is not a MutableStateFlow all give null, and callers then do nothing. The cast
        // checks only the flow type, not the element type.
        return runCatching {
            val field = SharedOrderRepository::class.java.getDeclaredField("_orders")
            field.isAccessible = true
            field.get(repo) as? MutableStateFlow<List<CustomerOrder>>
        }.getOrNull()
    }

    /**
     * Amount strings are parsed loosely. Example: "₹1,250.50 (incl. fees)" is cut at "(", then the
     * rupee sign and commas are removed, leaving 1250.5; anything unparseable counts as 0.0. The
     * order is returned unchanged only when its seal is non-blank and verifies against id,
     * distance and the three amounts. Otherwise a copy carries a newly computed seal.
     */
    fun ensureValidLocalFareSeal(order: CustomerOrder): CustomerOrder {
        fun parseAmt(raw: String): Double {
            return raw.substringBefore("(").replace("₹", "").replace(",", "").trim().toDoubleOrNull() ?: 0.0
        }
        val totalInr = parseAmt(order.totalAmount)
        val commInr = parseAmt(order.platformCommission)
        val riderInr = parseAmt(order.riderEarning)
        if (order.fareSeal.isNotBlank() && CryptoSecurityEngine.verifyOrderFareSeal(
                order.orderId, order.distanceKm, totalInr, commInr, riderInr, order.fareSeal
            )
        ) {
            return order
        }
        val freshSeal = CryptoSecurityEngine.computeOrderFareSeal(
            order.orderId, order.distanceKm, totalInr, commInr, riderInr
        )
        return order.copy(fareSeal = freshSeal)
    }

    /**
     * Rewrites the flow only when a seal actually changed, so a valid order produces no new
     * emission. If no order has the id, nothing happens; if several share it, each is resealed.
     */
    fun ensureOrderSealedForRepository(repo: SharedOrderRepository, orderId: String) {
        val flow = getMutableOrdersFlow(repo) ?: return
        val current = flow.value
        var changed = false
        val updated = current.map { ord ->
            if (ord.orderId == orderId) {
                val fixed = ensureValidLocalFareSeal(ord)
                if (fixed.fareSeal != ord.fareSeal) {
                    changed = true
                }
                fixed
            } else {
                ord
            }
        }
        if (changed) {
            flow.value = updated
        }
    }

    // One sync cycle; the exchange itself is singleSyncCycleBlock (SingleSyncCycleBlock.kt).
    // A failure is recorded in the status instead of escaping to the caller.
    internal suspend fun performSingleSyncCycle(context: Context, forceResetServer: Boolean): Unit = withContext(Dispatchers.IO) {
        try {
            singleSyncCycleBlock(context, forceResetServer)
        } catch (mainEx: Exception) {
            _syncStatus.value = _syncStatus.value.copy(
                lastSyncError = mainEx.message ?: "Unknown error"
            )
        }
    }

    /**
     * Flattens the addresses and package into prefixed top-level keys and writes enums by name.
     * statusRank is sent alongside the status name. The fare seal is not written;
     * deserializeOrderFromJson recomputes it. Proof objects are nested only when they are
     * non-null.
     */
    internal fun serializeOrderToJson(order: CustomerOrder, pickupProof: PickupProof?, deliveryProof: DeliveryProof?): JSONObject {
        val obj = JSONObject()
        obj.put("orderId", order.orderId)
        obj.put("customerId", order.customerId)
        obj.put("customerName", order.customerName)
        obj.put("customerPhone", order.customerPhone)

        obj.put("pickupFullAddress", order.pickupAddress.fullAddress)
        obj.put("pickupLandmark", order.pickupAddress.landmark)
        obj.put("pickupContactName", order.pickupAddress.contactName)
        obj.put("pickupContactPhone", order.pickupAddress.contactPhone)
        obj.put("pickupLat", order.pickupAddress.lat)
        obj.put("pickupLng", order.pickupAddress.lng)

        obj.put("dropFullAddress", order.dropAddress.fullAddress)
        obj.put("dropLandmark", order.dropAddress.landmark)
        obj.put("dropContactName", order.dropAddress.contactName)
        obj.put("dropContactPhone", order.dropAddress.contactPhone)
        obj.put("dropLat", order.dropAddress.lat)
        obj.put("dropLng", order.dropAddress.lng)

        obj.put("packageType", order.packageDetails.packageType.name)
        obj.put("weightKg", order.packageDetails.weightKg)
        obj.put("description", order.packageDetails.description)

        obj.put("vehicleType", order.vehicleType.name)
        obj.put("orderStatus", order.orderStatus.name)
        obj.put("statusRank", statusRank(order.orderStatus))
        obj.put("totalAmount", order.totalAmount)
        obj.put("platformCommission", order.platformCommission)
        obj.put("riderEarning", order.riderEarning)
        obj.put("distanceKm", order.distanceKm)
        obj.put("pickupOtp", order.pickupOtp)
        obj.put("deliveryOtp", order.deliveryOtp)

        // Null rider fields become "", and deserializeOrderFromJson maps blank strings back to
        // null, so null survives a round trip.
        obj.put("assignedRiderId", order.assignedRiderId ?: "")
        obj.put("assignedRiderName", order.assignedRiderName ?: "")
        obj.put("assignedRiderPhone", order.assignedRiderPhone ?: "")
        obj.put("assignedRiderVehicle", order.assignedRiderVehicle ?: "")
        val rejArr = JSONArray()
        order.rejectedByRiderIds.forEach { rejArr.put(it) }
        obj.put("rejectedByRiderIds", rejArr)
        obj.put("latestRiderQuickNote", order.latestRiderQuickNote ?: "")

        obj.put("paymentMethod", order.paymentMethod.name)
        obj.put("paymentStatus", order.paymentStatus.name)
        obj.put("createdAt", order.createdAt)

        if (pickupProof != null) {
            val pObj = JSONObject()
            pObj.put("orderId", pickupProof.orderId)
            pObj.put("riderId", pickupProof.riderId)
            pObj.put("riderName", pickupProof.riderName)
            pObj.put("packagePhotoUrl", pickupProof.packagePhotoUrl)
            pObj.put("packagePhotoSummary", pickupProof.packagePhotoSummary)
            pObj.put("senderName", pickupProof.senderName)
            pObj.put("senderSignatureSvg", pickupProof.senderSignatureSvg)
            pObj.put("verifiedOtp", pickupProof.verifiedOtp)
            pObj.put("latitude", pickupProof.latitude)
            pObj.put("longitude", pickupProof.longitude)
            pObj.put("capturedAt", pickupProof.capturedAt)
            obj.put("pickupProof", pObj)
        }

        if (deliveryProof != null) {
            val dObj = JSONObject()
            dObj.put("orderId", deliveryProof.orderId)
            dObj.put("riderId", deliveryProof.riderId)
            dObj.put("riderName", deliveryProof.riderName)
            dObj.put("deliveryPhotoUrl", deliveryProof.deliveryPhotoUrl)
            dObj.put("deliveryPhotoSummary", deliveryProof.deliveryPhotoSummary)
            dObj.put("recipientName", deliveryProof.recipientName)
            dObj.put("recipientSignatureSvg", deliveryProof.recipientSignatureSvg)
            dObj.put("verifiedOtp", deliveryProof.verifiedOtp)
            dObj.put("codAmountCollectedInr", deliveryProof.codAmountCollectedInr)
            dObj.put("latitude", deliveryProof.latitude)
            dObj.put("longitude", deliveryProof.longitude)
            dObj.put("capturedAt", deliveryProof.capturedAt)
            obj.put("deliveryProof", dObj)
        }

        return obj
    }

    /**
     * Every field has a default, so a sparse object still yields an order; null is returned only
     * if something throws. Because the JSON carries no seal, ensureValidLocalFareSeal always
     * computes one for the rebuilt order.
     */
    internal fun deserializeOrderFromJson(obj: JSONObject): CustomerOrder? {
        return runCatching {
            val pickupAddr = AddressDetails(
                fullAddress = obj.optString("pickupFullAddress", ""),
                landmark = obj.optString("pickupLandmark", ""),
                contactName = obj.optString("pickupContactName", "Sender"),
                contactPhone = obj.optString("pickupContactPhone", ""),
                lat = obj.optDouble("pickupLat", 0.0),
                lng = obj.optDouble("pickupLng", 0.0)
            )
            val dropAddr = AddressDetails(
                fullAddress = obj.optString("dropFullAddress", ""),
                landmark = obj.optString("dropLandmark", ""),
                contactName = obj.optString("dropContactName", "Receiver"),
                contactPhone = obj.optString("dropContactPhone", ""),
                lat = obj.optDouble("dropLat", 0.0),
                lng = obj.optDouble("dropLng", 0.0)
            )
            // valueOf throws on an unknown name, such as one added on another phone, and that
            // falls back to the default given here. The same pattern covers the vehicle, status
            // and payment enums below.
            val pkgType = runCatching { PackageType.valueOf(obj.optString("packageType", "DOCUMENTS")) }.getOrDefault(PackageType.DOCUMENTS)
            val pkgDetails = PackageDetails(
                packageType = pkgType,
                weightKg = obj.optString("weightKg", "1.0"),
                description = obj.optString("description", "Parcel")
            )
            val vehicleType = runCatching { VehicleType.valueOf(obj.optString("vehicleType", "BIKE")) }.getOrDefault(VehicleType.BIKE)
            val ordStatus = runCatching { OrderStatus.valueOf(obj.optString("orderStatus", "SEARCHING_RIDER")) }.getOrDefault(OrderStatus.SEARCHING_RIDER)
            val payMethod = runCatching { CustomerPaymentMethod.valueOf(obj.optString("paymentMethod", "CASH_ON_DELIVERY")) }.getOrDefault(CustomerPaymentMethod.CASH_ON_DELIVERY)
            val payStatus = runCatching { PaymentVerificationStatus.valueOf(obj.optString("paymentStatus", "UNPAID_CASH_DUE")) }.getOrDefault(PaymentVerificationStatus.UNPAID_CASH_DUE)

            val aRiderId = obj.optString("assignedRiderId", "").takeIf { it.isNotBlank() }
            val aRiderName = obj.optString("assignedRiderName", "").takeIf { it.isNotBlank() }
            val aRiderPhone = obj.optString("assignedRiderPhone", "").takeIf { it.isNotBlank() }
            val aRiderVehicle = obj.optString("assignedRiderVehicle", "").takeIf { it.isNotBlank() }
            val latestNote = obj.optString("latestRiderQuickNote", "").takeIf { it.isNotBlank() }

            // Keeps first-seen order while trimming and dropping blanks and duplicates. Example:
            // ["R1", " R1 ", "", "R2"] becomes [R1, R2].
            val rejIdSet = mutableListOf<String>()
            val arr = obj.optJSONArray("rejectedByRiderIds")
            if (arr != null) {
                for (k in 0 until arr.length()) {
                    val itStr = arr.optString(k, "").trim()
                    if (itStr.isNotEmpty() && !rejIdSet.contains(itStr)) {
                        rejIdSet.add(itStr)
                    }
                }
            }

            // A missing orderId becomes "QD-1001", so several malformed objects would share that
            // id.
            CustomerOrder(
                orderId = obj.optString("orderId", "QD-1001"),
                customerId = obj.optString("customerId", "CUST-1001"),
                customerName = obj.optString("customerName", "Customer"),
                customerPhone = obj.optString("customerPhone", ""),
                pickupAddress = pickupAddr,
                dropAddress = dropAddr,
                packageDetails = pkgDetails,
                vehicleType = vehicleType,
                orderStatus = ordStatus,
                totalAmount = obj.optString("totalAmount", "₹0"),
                platformCommission = obj.optString("platformCommission", "₹0"),
                riderEarning = obj.optString("riderEarning", "₹0"),
                distanceKm = obj.optDouble("distanceKm", 0.0),
                pickupOtp = obj.optString("pickupOtp", ""),
                deliveryOtp = obj.optString("deliveryOtp", ""),
                assignedRiderId = aRiderId,
                assignedRiderName = aRiderName,
                assignedRiderPhone = aRiderPhone,
                assignedRiderVehicle = aRiderVehicle,
                latestRiderQuickNote = latestNote,
                rejectedByRiderIds = rejIdSet,
                paymentMethod = payMethod,
                paymentStatus = payStatus,
                createdAt = obj.optString("createdAt", "Live Sync")
            ).let { ensureValidLocalFareSeal(it) }
        }.getOrNull()
    }

    /**
     * fallbackOrderId fills in when the proof JSON has no orderId of its own. Missing text fields
     * get readable placeholders, and missing coordinates become 0.0.
     */
    internal fun parsePickupProof(obj: JSONObject, fallbackOrderId: String): PickupProof? {
        return runCatching {
            PickupProof(
                orderId = obj.optString("orderId", fallbackOrderId),
                riderId = obj.optString("riderId", ""),
                riderName = obj.optString("riderName", "Rider Partner"),
                packagePhotoUrl = obj.optString("packagePhotoUrl", ""),
                packagePhotoSummary = obj.optString("packagePhotoSummary", "Pickup Verified"),
                senderName = obj.optString("senderName", "Sender"),
                senderSignatureSvg = obj.optString("senderSignatureSvg", ""),
                verifiedOtp = obj.optString("verifiedOtp", ""),
                latitude = obj.optDouble("latitude", 0.0),
                longitude = obj.optDouble("longitude", 0.0),
                capturedAt = obj.optString("capturedAt", "")
            )
        }.getOrNull()
    }

    /**
     * Same defaults as parsePickupProof, plus a cash amount that defaults to 0.0 when absent.
     */
    internal fun parseDeliveryProof(obj: JSONObject, fallbackOrderId: String): DeliveryProof? {
        return runCatching {
            DeliveryProof(
                orderId = obj.optString("orderId", fallbackOrderId),
                riderId = obj.optString("riderId", ""),
                riderName = obj.optString("riderName", "Rider Partner"),
                deliveryPhotoUrl = obj.optString("deliveryPhotoUrl", ""),
                deliveryPhotoSummary = obj.optString("deliveryPhotoSummary", "Delivery Verified"),
                recipientName = obj.optString("recipientName", "Receiver"),
                recipientSignatureSvg = obj.optString("recipientSignatureSvg", ""),
                verifiedOtp = obj.optString("verifiedOtp", ""),
                codAmountCollectedInr = obj.optDouble("codAmountCollectedInr", 0.0),
                latitude = obj.optDouble("latitude", 0.0),
                longitude = obj.optDouble("longitude", 0.0),
                capturedAt = obj.optString("capturedAt", "")
            )
        }.getOrNull()
    }

    /**
     * The email is trimmed and the device id added before sending. The IO dispatcher is needed
     * because postSignedAuthJson blocks on HTTP. On success the Result holds the server's message.
     */
    suspend fun sendSignUpEmailOtp(
        context: Context,
        email: String,
        role: String
    ): Result<String> = withContext(Dispatchers.IO) {
        val authBody = JSONObject().apply {
            put("email", email.trim())
            put("deviceId", getOrInitDeviceId(context))
        }
        postSignedAuthJson(context, "/api/auth/send-otp", role, authBody)
    }

    /**
     * Same body as sendSignUpEmailOtp plus the trimmed code, sent to the verify path.
     */
    suspend fun verifySignUpEmailOtp(
        context: Context,
        email: String,
        otp: String,
        role: String
    ): Result<String> = withContext(Dispatchers.IO) {
        val authBody = JSONObject().apply {
            put("email", email.trim())
            put("otp", otp.trim())
            put("deviceId", getOrInitDeviceId(context))
        }
        postSignedAuthJson(context, "/api/auth/verify-otp", role, authBody)
    }

    // Posts a signed JSON body to apiPath, trying the last working host first
    internal fun postSignedAuthJson(
        context: Context,
        apiPath: String,
        role: String,
        bodyJson: JSONObject
    ): Result<String> {
        // The role is normalised with blank becoming CUSTOMER. The timestamp and signature are
        // computed once and reused for every host attempt.
        val deviceId = getOrInitDeviceId(context)
        val cleanRole = role.trim().uppercase(Locale.ROOT).ifBlank { "CUSTOMER" }
        val syncTs = System.currentTimeMillis()
        val syncSig = QuickDeliverySecurityGuard.computeSyncIntegritySignature(deviceId, cleanRole, syncTs)
        // Builds the order of attempts: the last working host first, then the configured list in
        // order, with duplicates skipped. Example: if the backup host worked last, a
        // "/api/auth/send-otp" call tries backup, then primary, then the remaining hosts.
        val endpoints = mutableListOf<String>()
        lastWorkingEndpoint?.let { endpoints.add(it.replace("/api/live-sync", apiPath)) }
        LIVE_SYNC_ENDPOINTS.forEach { ep ->
            val targetUrl = ep.replace("/api/live-sync", apiPath)
            if (targetUrl !in endpoints) endpoints.add(targetUrl)
        }
        var lastError = "Could not connect to Quick Delivery verification server."
        for (endpoint in endpoints) {
            try {
                // The primary and backup hosts get 12 s to connect and 20 s to read; other hosts
                // get 3 s and 4 s, so a dead fallback fails fast.
                val isPrimary = endpoint.contains("primary-host.example", ignoreCase = true) || endpoint.contains("backup-host.example", ignoreCase = true)
                val url = URL(endpoint)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = if (isPrimary) 12000 else 3000
                conn.readTimeout = if (isPrimary) 20000 else 4000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("X-QD-App-Client", "QuickDelivery-Android")
                conn.setRequestProperty("X-QD-App-Role", cleanRole)
                conn.setRequestProperty("X-QD-Sync-Ts", syncTs.toString())
                conn.setRequestProperty("X-QD-Sync-Sig", syncSig)
                // finally disconnects the connection whether the write or the read succeeds or
                // throws.
                val (code, text) = try {
                    OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { it.write(bodyJson.toString()); it.flush() }
                    val rc = conn.responseCode
                    // Non-2xx responses are read from errorStream. If that is null, inputStream is
                    // used; HttpURLConnection throws on it for error codes, and the catch below
                    // moves on to the next host.
                    val stream = if (rc in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
                    rc to BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
                } finally {
                    conn.disconnect()
                }
                val json = runCatching { JSONObject(text) }.getOrNull()
                // Success needs three things: a 2xx code, a body that parses as JSON, and "ok" set
                // to true. The host is then remembered in live-sync form, so sync and auth calls
                // share the same preferred host.
                if (code in 200..299 && json != null && json.optBoolean("ok", false)) {
                    lastWorkingEndpoint = endpoint.replace(apiPath, "/api/live-sync")
                    return Result.success(json.optString("message", "Success"))
                }
                val serverErr = json?.optString("error")?.takeIf { it.isNotBlank() } ?: "Server returned HTTP $code"
                // A 4xx or 5xx response with a JSON body counts as a real answer, so its error is
                // returned without trying other hosts. A non-JSON body, or a 2xx with ok false,
                // only updates lastError and the loop continues.
                if (code in 400..599 && json != null) return Result.failure(IllegalStateException(serverErr))
                lastError = serverErr
            } catch (e: Throwable) { lastError = e.message ?: lastError }
        }
        // Reached only when every host failed. It returns the last recorded error, or the default
        // message if no host produced one.
        return Result.failure(IllegalStateException(lastError))
    }
}
