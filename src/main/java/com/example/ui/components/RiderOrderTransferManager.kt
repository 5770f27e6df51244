/*
 * Keeps a per-week allowance of order transfers to backup riders and a record of each transferred
 * order, both exposed as StateFlows and stored in SharedPreferences. Callers run ensureLoaded,
 * directly or through transferOrderToAnotherRider, to read the saved state once and to roll the
 * week over after seven days. A transfer checks the allowance, builds a record, updates the flows
 * at once, then saves the count and map on a background IO coroutine. The object's monitor guards
 * the rollover after loading and each save, so those never run at the same time.
 */
package com.example.ui.components

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

object RiderOrderTransferManager {
    /**
     * Transfers allowed per week; transfers are refused once the count reaches it, and loaded
     * counts are clamped to 0..3.
     */
    const val MAX_WEEKLY_TRANSFERS = 3

    private const val PREFS_NAME = "quick_delivery_order_transfer_prefs"
    private const val KEY_WEEKLY_USED_COUNT = "transfer_weekly_used_count"
    private const val KEY_WEEK_START_MS = "transfer_week_start_ms"
    private const val KEY_TRANSFERS_BY_ORDER_JSON = "transfers_by_order_json"

    /**
     * 604,800,000 ms; weeks run from the stored start time, not from calendar weeks.
     */
    private val ONE_WEEK_MS: Long = 7L * 24L * 60L * 60L * 1000L

    /**
     * Stays 0 until ensureLoaded reads the saved count.
     */
    private val _weeklyTransfersUsed = MutableStateFlow(0)
    val weeklyTransfersUsed: StateFlow<Int> = _weeklyTransfersUsed.asStateFlow()

    /**
     * Holds the time the object was created until the first load replaces it with the saved week
     * start.
     */
    private val _weekStartEpochMs = MutableStateFlow(System.currentTimeMillis())
    val weekStartEpochMs: StateFlow<Long> = _weekStartEpochMs.asStateFlow()

    /**
     * Keyed by order id, so a second transfer of the same order replaces the earlier record.
     */
    private val _transfersByOrder = MutableStateFlow<Map<String, OrderTransferRecord>>(emptyMap())
    val transfersByOrder: StateFlow<Map<String, OrderTransferRecord>> = _transfersByOrder.asStateFlow()

    /**
     * Volatile so that once one thread sets the flag, callers on other threads see it and take the
     * rollover-only path.
     */
    @Volatile
    private var loaded = false

    /**
     * SupervisorJob keeps one failed save from cancelling the scope for later saves.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Fixed list of transfer targets; its first entry's values are the defaults used when a saved
     * record lacks fields.
     */
    val backupRiders: List<BackupRiderCandidate> = listOf(
        BackupRiderCandidate("RIDER-102", "Backup Rider One", "+91 90000 00001", "KA-01-EQ-4421"),
        BackupRiderCandidate("RIDER-103", "Backup Rider Two", "+91 90000 00002", "KA-03-JM-7812"),
        BackupRiderCandidate("RIDER-104", "Backup Rider Three", "+91 90000 00003", "KA-05-NB-9104")
    )

    /**
     * Fixed reason choices; the first one is the fallback for saved records that have no reason.
     */
    val transferReasons: List<String> = listOf(
        "Vehicle Breakdown (Gadi Kharab)",
        "Flat Tyre / Fuel Issue",
        "Health / Personal Emergency",
        "Heavy Traffic / Route Blocked"
    )

    fun ensureLoaded(context: Context) {
        // After the first load, this branch only checks whether a week has passed, and it writes
        // any reset straight back so a restart sees it.
        if (loaded) {
            synchronized(this) {
                val now = System.currentTimeMillis()
                // The new week starts at now, not at the old start plus seven days: if the check
                // first runs ten days after the start, the window restarts at day ten.
                if ((now - _weekStartEpochMs.value) >= ONE_WEEK_MS) {
                    _weekStartEpochMs.value = now
                    _weeklyTransfersUsed.value = 0
                    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                        .putLong(KEY_WEEK_START_MS, now)
                        .putInt(KEY_WEEKLY_USED_COUNT, 0)
                        .apply()
                }
            }
            return
        }
        // Set before reading prefs, so later calls only check the week boundary even if the
        // stored JSON fails to parse.
        loaded = true

        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()

        var weekStart = prefs.getLong(KEY_WEEK_START_MS, 0L)
        var count = prefs.getInt(KEY_WEEKLY_USED_COUNT, 0)

        // Start a new week on first run, or reset the counter once a full week has passed
        if (weekStart <= 0L) {
            weekStart = now
            prefs.edit().putLong(KEY_WEEK_START_MS, weekStart).apply()
        } else if ((now - weekStart) >= ONE_WEEK_MS) {
            weekStart = now
            count = 0
            prefs.edit()
                .putLong(KEY_WEEK_START_MS, weekStart)
                .putInt(KEY_WEEKLY_USED_COUNT, 0)
                .apply()
        }

        _weekStartEpochMs.value = weekStart
        // Clamps a stored count that is out of range, e.g. 5 becomes 3 and -1 becomes 0.
        _weeklyTransfersUsed.value = count.coerceIn(0, MAX_WEEKLY_TRANSFERS)

        val jsonRaw = prefs.getString(KEY_TRANSFERS_BY_ORDER_JSON, null)
        if (jsonRaw != null) {
            // Any parse error drops the whole saved map, because the flow is assigned only after
            // every entry has parsed; missing fields fall back to the defaults below.
            runCatching {
                val root = JSONObject(jsonRaw)
                val parsed = mutableMapOf<String, OrderTransferRecord>()
                val keys = root.keys()
                while (keys.hasNext()) {
                    val orderId = keys.next()
                    val obj = root.getJSONObject(orderId)
                    parsed[orderId] = OrderTransferRecord(
                        orderId = orderId,
                        fromRiderId = obj.optString("fromRiderId", "RIDER-101"),
                        toRiderId = obj.optString("toRiderId", "RIDER-102"),
                        toRiderName = obj.optString("toRiderName", "Backup Rider One"),
                        toRiderMobile = obj.optString("toRiderMobile", "+91 90000 00001"),
                        toRiderVehiclePlate = obj.optString("toRiderVehiclePlate", "KA-01-EQ-4421"),
                        reason = obj.optString("reason", "Vehicle Breakdown (Gadi Kharab)"),
                        transferredAt = obj.optString("transferredAt", "")
                    )
                }
                _transfersByOrder.value = parsed
            }
        }
    }

    /**
     * The default argument reads the current week start at each call; the result is seven days
     * later, formatted as weekday, day, month and year in US English.
     */
    fun nextWeekUnlockDateFormatted(weekStartMs: Long = _weekStartEpochMs.value): String {
        val unlockMs = weekStartMs + ONE_WEEK_MS
        val formatter = SimpleDateFormat("EEE, dd MMM yyyy", Locale.US)
        return formatter.format(Date(unlockMs))
    }

    fun transferOrderToAnotherRider(
        context: Context,
        orderId: String,
        fromRiderId: String,
        targetRider: BackupRiderCandidate,
        reason: String
    ): Result<OrderTransferRecord> {
        // Loading first also applies any week rollover, so a limit reached last week does not
        // block this one.
        ensureLoaded(context)
        val currentUsed = _weeklyTransfersUsed.value
        // Example: with 3 used, the call returns a failure naming the unlock date and changes no
        // state.
        if (currentUsed >= MAX_WEEKLY_TRANSFERS) {
            val unlockDate = nextWeekUnlockDateFormatted()
            return Result.failure(
                IllegalStateException(
                    "Weekly Order Transfer limit reached (${MAX_WEEKLY_TRANSFERS}/${MAX_WEEKLY_TRANSFERS} used). Locked for this week — unlocks next week on $unlockDate."
                )
            )
        }

        // The timestamp has no year and uses a 12-hour clock with AM/PM.
        val ts = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date())
        val record = OrderTransferRecord(
            orderId = orderId,
            fromRiderId = fromRiderId,
            toRiderId = targetRider.riderId,
            toRiderName = targetRider.name,
            toRiderMobile = targetRider.mobileNumber,
            toRiderVehiclePlate = targetRider.vehiclePlate,
            reason = reason,
            transferredAt = ts
        )

        // currentUsed is below the limit here, so 2 becomes 3 and the clamp only guards the
        // ceiling.
        val newCount = (currentUsed + 1).coerceAtMost(MAX_WEEKLY_TRANSFERS)
        _weeklyTransfersUsed.value = newCount

        // A fresh map is assigned rather than changing the old one in place, so the StateFlow sees
        // a new, unequal value and emits it.
        val newMap = _transfersByOrder.value.toMutableMap()
        newMap[orderId] = record
        _transfersByOrder.value = newMap

        // Persist the updated state in the background
        val appContext = context.applicationContext
        // Writes the latest in-memory map and count, one save at a time. Save errors are
        // swallowed, and the in-memory state stays updated.
        ioScope.launch {
            runCatching { synchronized(this@RiderOrderTransferManager) {
                val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                // Reads the flows at save time, so whichever save runs last writes the newest
                // count and map, even if saves run out of order.
                val latestCount = _weeklyTransfersUsed.value
                val root = JSONObject()
                _transfersByOrder.value.forEach { (id, item) ->
                    val obj = JSONObject()
                    obj.put("orderId", item.orderId)
                    obj.put("fromRiderId", item.fromRiderId)
                    obj.put("toRiderId", item.toRiderId)
                    obj.put("toRiderName", item.toRiderName)
                    obj.put("toRiderMobile", item.toRiderMobile)
                    obj.put("toRiderVehiclePlate", item.toRiderVehiclePlate)
                    obj.put("reason", item.reason)
                    obj.put("transferredAt", item.transferredAt)
                    root.put(id, obj)
                }
                prefs.edit()
                    .putInt(KEY_WEEKLY_USED_COUNT, latestCount)
                    .putString(KEY_TRANSFERS_BY_ORDER_JSON, root.toString())
                    .apply()
            } }
        }

        // Success comes back before the save finishes; the record is already in transfersByOrder.
        return Result.success(record)
    }
}
