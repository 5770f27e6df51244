/*
 * Keeps three rider settings (voice alerts on or off, a minimum payout and an area keyword) in
 * process-wide StateFlows, and announces new orders aloud through one shared TextToSpeech engine.
 * The flows start at defaults and are filled from SharedPreferences on the first ensureLoaded
 * call. Each setter first loads, then updates its flow, then writes the value back with apply.
 * speakNewOrderIfRider passes through the voice setting, the locked phone role and the set of
 * already spoken ids before it builds a phrase. It creates the engine lazily and reuses it once
 * initialisation has succeeded.
 */
package com.example.data.cloud

import android.content.Context
import android.speech.tts.TextToSpeech
import com.example.data.model.CustomerOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Rider-side smart utilities: new-order voice alerts and job filters, persisted in
 * SharedPreferences.
 */
object RiderSmartToolsPrefs {
    /**
     * Renaming the file or any key leaves earlier saved values unread, so the settings fall back
     * to their defaults.
     */
    private const val PREFS_NAME = "quick_delivery_rider_smart_tools_v1"
    private const val KEY_VOICE_ALERT = "voice_alert_enabled"
    private const val KEY_MIN_PAYOUT = "min_payout_filter_inr"
    private const val KEY_AREA_KEYWORD = "preferred_area_keyword"

    /**
     * These defaults apply until ensureLoaded runs, and afterwards wherever a key has never been
     * stored.
     */
    private val _voiceAlertEnabled = MutableStateFlow(true) // default ON
    val voiceAlertEnabled: StateFlow<Boolean> = _voiceAlertEnabled.asStateFlow()
    private val _minPayoutFilterInr = MutableStateFlow(0)
    val minPayoutFilterInr: StateFlow<Int> = _minPayoutFilterInr.asStateFlow()
    private val _preferredAreaKeyword = MutableStateFlow("")
    val preferredAreaKeyword: StateFlow<String> = _preferredAreaKeyword.asStateFlow()

    /**
     * This is set before the read, so a read that throws is not retried and the defaults stay for
     * the rest of the process.
     */
    private var loaded = false

    /**
     * Every setter and speakNewOrderIfRider call this first, so a later first load cannot
     * overwrite a value that was just set.
     */
    fun ensureLoaded(context: Context) {
        if (loaded) return
        loaded = true
        runCatching {
            val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            _voiceAlertEnabled.value = prefs.getBoolean(KEY_VOICE_ALERT, true)
            _minPayoutFilterInr.value = prefs.getInt(KEY_MIN_PAYOUT, 0)
            // The fallback covers the nullable return type of getString.
            _preferredAreaKeyword.value = prefs.getString(KEY_AREA_KEYWORD, "") ?: ""
        }
    }

    fun setVoiceAlertEnabled(context: Context, enabled: Boolean) {
        ensureLoaded(context)
        _voiceAlertEnabled.value = enabled
        runCatching {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_VOICE_ALERT, enabled).apply()
        }
        // This only stops the current utterance. The engine is kept for later alerts.
        if (!enabled) runCatching { ttsEngine?.stop() }
    }

    fun setMinPayoutFilter(context: Context, minInr: Int) {
        ensureLoaded(context)
        // There is no range check, so a negative amount is stored and published as given.
        _minPayoutFilterInr.value = minInr
        runCatching {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_MIN_PAYOUT, minInr).apply()
        }
    }

    fun setPreferredAreaKeyword(context: Context, keyword: String) {
        ensureLoaded(context)
        _preferredAreaKeyword.value = keyword
        runCatching {
            context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_AREA_KEYWORD, keyword).apply()
        }
    }

    // ---- new-order voice alerts ------------------------------------------------

    // Voice alerts are skipped when running under Robolectric.
    private val isRobolectricTest: Boolean by lazy {
        runCatching { Class.forName("org.robolectric.Robolectric"); true }.getOrDefault(false)
    }
    private val spokenOrderIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Speaks a one-time English (India) alert for a new order, unless the phone is locked
     * to the customer or admin role. Each order id is announced at most once.
     */
    fun speakNewOrderIfRider(context: Context, order: CustomerOrder) {
        // This runs before ensureLoaded, so tests touch neither the preferences nor the speech
        // engine.
        if (isRobolectricTest) return
        ensureLoaded(context)
        if (!_voiceAlertEnabled.value) return
        val activeRole = MultiPhoneLiveSyncManager.lockedPhoneRole.value
        // Any other role value lets the alert continue.
        if (activeRole == "CUSTOMER" || activeRole == "ADMIN") return
        // add returns false for an id already present, and the set is a concurrent key set, so of
        // two racing calls for one order only one goes on.
        if (!spokenOrderIds.add(order.orderId)) return
        // For example, "12 MG Road, Sector 5" becomes "12 MG Road", cut to 32 characters. A blank
        // first segment becomes "Pickup Point".
        val pickupArea = order.pickupAddress.fullAddress.substringBefore(",").take(32).ifBlank { "Pickup Point" }
        // For example, "₹ 45" becomes "45", and an empty value becomes "0".
        val earning = order.riderEarning.replace("₹", "").trim().ifBlank { "0" }
        val phrase = "Naya order aaya hai! Pickup $pickupArea, earning $earning rupees."
        runCatching {
            val appCtx = context.applicationContext
            // The first call, or the first call after a failed initialisation, creates the engine,
            // and only that call's phrase is spoken once initialisation succeeds. Until ttsReady
            // is set, later calls produce no speech.
            if (ttsEngine == null || ttsInitFailed) {
                if (ttsInitFailed) runCatching { ttsEngine?.shutdown() }
                ttsInitFailed = false
                // The callback captures this call's phrase and order id, which is why only that
                // phrase is spoken after initialisation.
                ttsEngine = TextToSpeech(appCtx) { status ->
                    if (status != TextToSpeech.SUCCESS) {
                        ttsInitFailed = true
                    } else {
                        ttsReady = true
                        runCatching {
                            ttsEngine?.setLanguage(Locale("en", "IN"))
                            // QUEUE_FLUSH drops queued speech, so a newer alert cuts off an older
                            // one. The utterance id is unique per order.
                            ttsEngine?.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, "qd_${order.orderId}")
                        }
                    }
                }
            } else if (ttsReady) {
                ttsEngine?.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, "qd_${order.orderId}")
            }
        }
    }

    /** Lets the given order be announced again. */
    fun markOrderSpokenReset(orderId: String) {
        // Without this, an id stays in the set for the life of the process.
        spokenOrderIds.remove(orderId)
    }

    /**
     * These are volatile because the initialisation callback writes them on a different thread
     * from the callers that read them.
     */
    @Volatile private var ttsEngine: TextToSpeech? = null
    @Volatile private var ttsReady = false
    @Volatile private var ttsInitFailed = false
}
