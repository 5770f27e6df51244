/*
 * Keeps an observable in-memory list of SOS alerts, loads it once from shared preferences, and
 * writes it back as JSON after each change. Trigger, GPS update and resolve each call ensureLoaded
 * first, then set the state flow, then pass the new list to persist, which saves in the
 * background. Export and merge turn the list into a JSON array for other phones and fold their
 * array back in. A merge never reopens a resolved alert, and reset empties both memory and
 * storage.
 */
package com.example.ui.components

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object SosSafetySupportManager {
    private val _sosAlerts = MutableStateFlow<List<SosSupportAlert>>(emptyList())
    val sosAlerts: StateFlow<List<SosSupportAlert>> = _sosAlerts.asStateFlow()

    /**
     * The single-thread executor runs saves one at a time in launch order, and SupervisorJob keeps
     * one failed save from cancelling later ones.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Executors.newSingleThreadExecutor().asCoroutineDispatcher())

    @Volatile
    private var isLoaded = false

    /**
     * The flag is set before reading, so a missing key or unreadable JSON still counts as loaded
     * and is not retried.
     */
    @Synchronized
    fun ensureLoaded(context: Context) {
        if (isLoaded) return
        isLoaded = true

        val prefs = context.applicationContext.getSharedPreferences("quick_delivery_sos_safety_prefs", Context.MODE_PRIVATE)
        // With nothing stored, the list keeps its current value.
        val stored = prefs.getString("sos_alerts_json", null) ?: return
        // Malformed JSON is ignored and leaves the list unchanged.
        try {
            val arr = JSONArray(stored)
            val list = mutableListOf<SosSupportAlert>()
            for (i in 0 until arr.length()) {
                list += alertFromJson(arr.getJSONObject(i))
            }
            _sosAlerts.value = list
        } catch (_: Throwable) {
        }
    }

    fun triggerSosAlert(
        context: Context,
        orderId: String,
        reporterRole: String,
        reporterName: String,
        gpsCoordinates: String,
        routeSummary: String
    ): SosSupportAlert {
        ensureLoaded(context)
        // The timestamp is kept as display text on a 12-hour clock with AM/PM and no year.
        val sdf = SimpleDateFormat("dd MMM, hh:mm:ss a", Locale.US)
        val timestamp = sdf.format(Date())
        
        // The millisecond clock modulo 90000 gives 0 to 89999, and adding 10000 gives five digits.
        // For example, 123456 % 90000 = 33456, plus 10000 gives "SOS-43456".
        val newAlert = SosSupportAlert(
            alertId = "SOS-${(System.currentTimeMillis() % 90000L) + 10000L}",
            orderId = orderId,
            reporterRole = reporterRole,
            reporterName = reporterName,
            gpsCoordinates = gpsCoordinates,
            routeSummary = routeSummary,
            triggeredAt = timestamp,
            isResolved = false
        )

        // An open alert for the same order and role is replaced by the new one: it is kept as
        // resolved, so the live sync closes it on the other phones instead of bringing it back.
        val updated = _sosAlerts.updateAndGet { current ->
            current
                .map { if (it.orderId == orderId && it.reporterRole == reporterRole && !it.isResolved) it.copy(isResolved = true) else it }
                .let { listOf(newAlert) + it }
        }
        // The new alert goes first, so the list is newest-first and the 30 kept on save are the
        // latest.
        // State is updated before the background save, so collectors see the change at once.
        persist(context, updated)

        return newAlert
    }

    fun updateAlertGpsCoordinates(context: Context, alertId: String, gpsCoordinates: String) {
        ensureLoaded(context)
        // Only the alert with a matching id changes; an unknown id leaves the list as it was, but
        // it is still saved.
        val updated = _sosAlerts.value.map { alert ->
            if (alert.alertId == alertId) {
                alert.copy(gpsCoordinates = gpsCoordinates)
            } else {
                alert
            }
        }
        _sosAlerts.value = updated
        persist(context, updated)
    }

    fun resolveSosAlert(context: Context, alertId: String) {
        ensureLoaded(context)
        // Resolving an unknown or already resolved id rewrites an equal list.
        val updated = _sosAlerts.value.map { alert ->
            if (alert.alertId == alertId) {
                alert.copy(isResolved = true)
            } else {
                alert
            }
        }
        _sosAlerts.value = updated
        persist(context, updated)
    }

    private fun persist(context: Context, list: List<SosSupportAlert>) {
        val appCtx = context.applicationContext
        // Storage errors are swallowed, so the in-memory state stays as set even if the write
        // fails.
        ioScope.launch {
            try {
                val arr = JSONArray()
                // Only the first 30 alerts are stored
                list.take(30).forEach { alert -> arr.put(alertToJson(alert)) }
                appCtx.getSharedPreferences("quick_delivery_sos_safety_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("sos_alerts_json", arr.toString())
                    .apply()
            } catch (_: Throwable) {
            }
        }
    }

    // --- LIVE SYNC BETWEEN PHONES (data/cloud/SingleSyncCycleBlock.kt) ---

    fun exportAlertsToJsonArray(): JSONArray {
        // Unlike persist, this sends every alert in memory, not just the first 30.
        val arr = JSONArray()
        _sosAlerts.value.forEach { alert -> arr.put(alertToJson(alert)) }
        return arr
    }

    // Alerts new to this phone are added; a known one takes the server's copy, but a resolved alert
    // stays resolved whichever phone resolved it.
    fun mergeFromServerJsonArray(context: Context, arr: JSONArray?) {
        // A null or empty array returns before loading, so nothing changes.
        if (arr == null || arr.length() == 0) return
        ensureLoaded(context)
        // Non-object entries and blank ids are dropped, and associateBy keeps the last entry for a
        // duplicated id.
        val incoming = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
            .filter { it.optString("alertId", "").isNotBlank() }
            .map { alertFromJson(it) }
            .associateBy { it.alertId }
        var before = emptyList<SosSupportAlert>()
        // updateAndGet retries on a concurrent trigger or resolve, so neither is lost.
        val updated = _sosAlerts.updateAndGet { current ->
            before = current
            val known = current.map { it.alertId }.toSet()
            // For example, local [A open, B] and incoming [C, A resolved] give [C, A resolved, B]:
            // new alerts go in front, and known ones keep their place.
            incoming.values.filter { it.alertId !in known } + current.map { local ->
                incoming[local.alertId]?.let { it.copy(isResolved = it.isResolved || local.isResolved) } ?: local
            }
        }
        // Data-class equality compares contents, so a merge that changes nothing triggers no
        // write.
        if (updated != before) persist(context, updated)
    }

    fun clearAllOnReset(context: Context) {
        // An empty JSON array is written rather than the key being removed.
        _sosAlerts.value = emptyList()
        persist(context, emptyList())
    }

    /**
     * Missing keys fall back to fixed defaults, so a partial object still yields an alert; a
     * missing isResolved reads as open.
     */
    private fun alertFromJson(obj: JSONObject) = SosSupportAlert(
        alertId = obj.optString("alertId", "SOS-101"),
        orderId = obj.optString("orderId", ""),
        reporterRole = obj.optString("reporterRole", "CUSTOMER"),
        reporterName = obj.optString("reporterName", "User"),
        gpsCoordinates = obj.optString("gpsCoordinates", "12.97840, 77.64080"),
        routeSummary = obj.optString("routeSummary", ""),
        triggeredAt = obj.optString("triggeredAt", ""),
        isResolved = obj.optBoolean("isResolved", false)
    )

    /**
     * Writes every field under the keys alertFromJson reads, so saving and loading keeps all
     * values.
     */
    private fun alertToJson(alert: SosSupportAlert) = JSONObject().apply {
        put("alertId", alert.alertId)
        put("orderId", alert.orderId)
        put("reporterRole", alert.reporterRole)
        put("reporterName", alert.reporterName)
        put("gpsCoordinates", alert.gpsCoordinates)
        put("routeSummary", alert.routeSummary)
        put("triggeredAt", alert.triggeredAt)
        put("isResolved", alert.isResolved)
    }
}
