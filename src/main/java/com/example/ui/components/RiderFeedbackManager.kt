/*
 * Keeps riders' delivery feedback, riders' ratings of customers, app suggestions and per-order
 * tips in memory as StateFlows, and mirrors each collection to its own JSON string in one
 * SharedPreferences file. ensureLoaded reads those strings once per process, and every submit,
 * record and merge call runs it before changing state. Each change copies the current map or list,
 * assigns the new snapshot to the flow, then hands serialisation to a coroutine on the IO
 * dispatcher. Tips are held both in a dedicated orderId-to-amount map and inside each feedback
 * record; recordOrderTip and submitFeedback write a new tip into both. Export turns feedback and
 * tips into one JSON array, and merge folds such an array back into local state.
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
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RiderFeedbackManager {
    /**
     * All four collections share this one preferences file under separate keys: feedback, customer
     * ratings and tips are JSON objects keyed by orderId, while suggestions are a JSON array.
     */
    private const val PREFS_NAME = "quick_delivery_rider_feedback_prefs"
    private const val KEY_FEEDBACK_JSON = "feedback_by_order_json"
    private const val KEY_CUSTOMER_RATINGS_JSON = "customer_ratings_by_order_json"
    private const val KEY_SUGGESTIONS_JSON = "app_suggestions_json"
    private const val KEY_TIPS_JSON = "tips_by_order_json"

    /**
     * Each flow holds an immutable snapshot; writers build a new map or list and assign it, so
     * collectors see whole replacements rather than in-place edits.
     */
    private val _feedbackByOrder = MutableStateFlow<Map<String, RiderDeliveryFeedback>>(emptyMap())
    val feedbackByOrder: StateFlow<Map<String, RiderDeliveryFeedback>> = _feedbackByOrder.asStateFlow()

    private val _customerRatingsByOrder = MutableStateFlow<Map<String, CustomerRatingByRider>>(emptyMap())
    val customerRatingsByOrder: StateFlow<Map<String, CustomerRatingByRider>> = _customerRatingsByOrder.asStateFlow()

    private val _suggestions = MutableStateFlow<List<AppSuggestionEntry>>(emptyList())
    val suggestions: StateFlow<List<AppSuggestionEntry>> = _suggestions.asStateFlow()

    /**
     * Tip amount per orderId; every path that writes this map coerces the amount to zero or above.
     */
    private val _tipsByOrder = MutableStateFlow<Map<String, Int>>(emptyMap())
    val tipsByOrder: StateFlow<Map<String, Int>> = _tipsByOrder.asStateFlow()

    /**
     * Fixed choices for the UI to offer; no method here checks submitted tags or categories
     * against these lists.
     */
    val availableComplimentTags = listOf(
        "Fast Delivery",
        "Polite & Friendly",
        "Safe Parcel Handling",
        "On-Time Arrival",
        "Followed Instructions"
    )

    val availableCustomerBehaviorTags = listOf(
        "Polite Customer",
        "Parcel Ready on Time",
        "Accurate Address",
        "Quick Handover",
        "Respectful Communication"
    )

    val suggestionCategories = listOf(
        "App Feature",
        "Delivery & Route",
        "Payout & Pricing",
        "Safety & Support"
    )

    /**
     * Preset amounts only; recordOrderTip and submitFeedback accept any non-negative amount.
     */
    val quickTipOptionsInr = listOf(0, 10, 20, 30, 50)

    /**
     * SupervisorJob keeps one failed write coroutine from cancelling the scope for later writes;
     * each write body is also wrapped in runCatching.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set before any parsing, so later calls return at once even if a section below failed to
     * parse.
     */
    @Volatile
    private var isLoaded = false

    /**
     * Loads tips, feedback, customer ratings and suggestions in that order; each section runs only
     * if its in-memory collection is still empty and its key is present, so a missing key leaves
     * the defaults in place.
     */
    fun ensureLoaded(context: Context) {
        if (isLoaded) return
        isLoaded = true
        // The application context is used so nothing here holds on to a shorter-lived caller
        // context.
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // 0. Load persisted tips mapping first so feedback objects can pick up their tip amounts.
        if (_tipsByOrder.value.isEmpty()) {
            // Malformed JSON is swallowed by runCatching and the map stays unchanged, because
            // parsed is assigned only after the loop; a stored -5 becomes 0.
            prefs.getString(KEY_TIPS_JSON, null)?.let { raw ->
                runCatching {
                    val root = JSONObject(raw)
                    val parsed = mutableMapOf<String, Int>()
                    val keys = root.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        parsed[key] = root.optInt(key, 0).coerceAtLeast(0)
                    }
                    _tipsByOrder.value = parsed
                }
            }
        }

        // 1. Load persisted feedback
        if (_feedbackByOrder.value.isEmpty()) {
            prefs.getString(KEY_FEEDBACK_JSON, null)?.let { raw ->
                runCatching {
                    val root = JSONObject(raw)
                    val parsed = mutableMapOf<String, RiderDeliveryFeedback>()
                    val keys = root.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        // getJSONObject throws when a value is not an object, which aborts the
                        // whole feedback load, not just that entry.
                        val obj = root.getJSONObject(key)
                        val tagsArr = obj.optJSONArray("complimentTags") ?: JSONArray()
                        val tags = mutableListOf<String>()
                        for (i in 0 until tagsArr.length()) {
                            tags.add(tagsArr.getString(i))
                        }
                        // A row without tipAmountInr takes the tip loaded from the tips map above,
                        // e.g. 20 when the tips map holds 20 for this order, otherwise 0.
                        val existingTip = _tipsByOrder.value[key] ?: 0
                        // Stored ratings are clamped to 1..5, so a stored 0 loads as 1 and a
                        // stored 9 as 5.
                        parsed[key] = RiderDeliveryFeedback(
                            orderId = key,
                            riderId = obj.optString("riderId", "RIDER-101"),
                            riderName = obj.optString("riderName", "Aman Verma"),
                            customerName = obj.optString("customerName", "Customer"),
                            starRating = obj.optInt("starRating", 5).coerceIn(1, 5),
                            complimentTags = tags,
                            comment = obj.optString("comment", ""),
                            submittedAt = obj.optString("submittedAt", ""),
                            // Prefer the feedback row's stored tip; fall back to the dedicated tips map.
                            tipAmountInr = obj.optInt("tipAmountInr", existingTip)
                        )
                    }
                    _feedbackByOrder.value = parsed
                }
            }
        }

        // 2. Load customer ratings
        if (_customerRatingsByOrder.value.isEmpty()) {
            prefs.getString(KEY_CUSTOMER_RATINGS_JSON, null)?.let { raw ->
                runCatching {
                    val root = JSONObject(raw)
                    val parsed = mutableMapOf<String, CustomerRatingByRider>()
                    val keys = root.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        val obj = root.getJSONObject(key)
                        val tagsArr = obj.optJSONArray("behaviorTags") ?: JSONArray()
                        val tags = mutableListOf<String>()
                        for (i in 0 until tagsArr.length()) {
                            tags.add(tagsArr.getString(i))
                        }
                        parsed[key] = CustomerRatingByRider(
                            orderId = key,
                            riderId = obj.optString("riderId", "RIDER-101"),
                            riderName = obj.optString("riderName", "Aman Verma"),
                            customerName = obj.optString("customerName", "Customer"),
                            starRating = obj.optInt("starRating", 5).coerceIn(1, 5),
                            behaviorTags = tags,
                            comment = obj.optString("comment", ""),
                            submittedAt = obj.optString("submittedAt", "")
                        )
                    }
                    _customerRatingsByOrder.value = parsed
                }
            }
        }

        // 3. Load app suggestions
        if (_suggestions.value.isEmpty()) {
            // Suggestions are kept in stored order; an entry without an id gets "SUG-" plus its
            // array index.
            prefs.getString(KEY_SUGGESTIONS_JSON, null)?.let { raw ->
                runCatching {
                    val arr = JSONArray(raw)
                    val parsed = mutableListOf<AppSuggestionEntry>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        parsed.add(
                            AppSuggestionEntry(
                                suggestionId = obj.optString("suggestionId", "SUG-$i"),
                                senderRole = obj.optString("senderRole", "CUSTOMER"),
                                senderName = obj.optString("senderName", "User"),
                                category = obj.optString("category", "App Feature"),
                                message = obj.optString("message", ""),
                                submittedAt = obj.optString("submittedAt", "")
                            )
                        )
                    }
                    _suggestions.value = parsed
                }
            }
        }
    }

    /** Records/overwrites a tip amount for a given order without requiring a full star rating. */
    fun recordOrderTip(context: Context, orderId: String, tipAmountInr: Int) {
        // Loading first makes sure the copy below starts from persisted tips rather than an empty
        // map.
        ensureLoaded(context)
        val sanitizedTip = tipAmountInr.coerceAtLeast(0)
        val updatedTips = _tipsByOrder.value.toMutableMap().apply { this[orderId] = sanitizedTip }
        _tipsByOrder.value = updatedTips
        persistTips(context, updatedTips)
        // If feedback for this order already exists, sync the tip into it so views stay consistent.
        val existing = _feedbackByOrder.value[orderId]
        // The feedback map is rewritten and persisted only when the stored tip actually differs,
        // avoiding a redundant write.
        if (existing != null && existing.tipAmountInr != sanitizedTip) {
            val updatedFeedback = _feedbackByOrder.value.toMutableMap().apply {
                this[orderId] = existing.copy(tipAmountInr = sanitizedTip)
            }
            _feedbackByOrder.value = updatedFeedback
            persist(context, updatedFeedback)
        }
    }

    /**
     * Checks the tips map first, then the tip inside the feedback record, then 0.
     */
    fun getTipForOrder(orderId: String): Int =
        _tipsByOrder.value[orderId] ?: _feedbackByOrder.value[orderId]?.tipAmountInr ?: 0

    /**
     * The default tip is computed at call time after loading, so resubmitting a rating without a
     * tip keeps the tip already recorded for that order.
     */
    fun submitFeedback(
        context: Context,
        orderId: String,
        riderId: String,
        riderName: String,
        customerName: String,
        starRating: Int,
        complimentTags: List<String>,
        comment: String,
        tipAmountInr: Int = run { ensureLoaded(context); getTipForOrder(orderId) }
    ): RiderDeliveryFeedback {
        ensureLoaded(context)
        val sanitizedTip = tipAmountInr.coerceAtLeast(0)
        // The timestamp is display text with no year, built with a new formatter on each call;
        // nothing parses it back.
        val now = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date())
        val feedback = RiderDeliveryFeedback(
            orderId = orderId,
            riderId = riderId,
            riderName = riderName,
            customerName = customerName,
            starRating = starRating.coerceIn(1, 5),
            complimentTags = complimentTags,
            comment = comment.trim(),
            submittedAt = now,
            tipAmountInr = sanitizedTip
        )
        // One feedback per orderId: a second submission for the same order replaces the first.
        val updated = _feedbackByOrder.value.toMutableMap().apply {
            this[orderId] = feedback
        }
        _feedbackByOrder.value = updated
        persist(context, updated)
        // Keep the dedicated tips map in sync.
        val updatedTips = _tipsByOrder.value.toMutableMap().apply { this[orderId] = sanitizedTip }
        _tipsByOrder.value = updatedTips
        persistTips(context, updatedTips)
        return feedback
    }

    /**
     * Stores one rating of the customer per orderId, replacing any earlier one; stars are clamped
     * to 1..5 and the comment trimmed, as in submitFeedback.
     */
    fun submitCustomerRatingByRider(
        context: Context,
        orderId: String,
        riderId: String,
        riderName: String,
        customerName: String,
        starRating: Int,
        behaviorTags: List<String>,
        comment: String
    ): CustomerRatingByRider {
        ensureLoaded(context)
        val now = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date())
        val rating = CustomerRatingByRider(
            orderId = orderId,
            riderId = riderId,
            riderName = riderName,
            customerName = customerName,
            starRating = starRating.coerceIn(1, 5),
            behaviorTags = behaviorTags,
            comment = comment.trim(),
            submittedAt = now
        )
        val updated = _customerRatingsByOrder.value.toMutableMap().apply {
            this[orderId] = rating
        }
        _customerRatingsByOrder.value = updated
        persistCustomerRatings(context, updated)
        return rating
    }

    fun submitSuggestion(
        context: Context,
        senderRole: String,
        senderName: String,
        category: String,
        message: String
    ): AppSuggestionEntry {
        ensureLoaded(context)
        val now = SimpleDateFormat("dd MMM, hh:mm a", Locale.US).format(Date())
        val entry = AppSuggestionEntry(
            suggestionId = "SUG-${System.currentTimeMillis() % 90000L + 10000L}",
            senderRole = senderRole,
            senderName = senderName,
            category = category,
            message = message.trim(),
            submittedAt = now
        )
        // New entries are prepended, so the list is newest first.
        val updated = listOf(entry) + _suggestions.value
        _suggestions.value = updated
        persistSuggestions(context, updated)
        return entry
    }

    /** Average star rating for a rider from customer feedback; a blank riderId averages all feedback. */
    fun averageRatingForRider(riderId: String): Double {
        // A blank riderId matches every feedback; with stars 5, 4 and 4 the result is 4.33, and
        // with no matching feedback 4.9 is returned.
        val ratingsForRider = _feedbackByOrder.value.values.filter { it.riderId == riderId || riderId.isBlank() }
        if (ratingsForRider.isEmpty()) return 4.9
        return ratingsForRider.map { it.starRating }.average()
    }

    /**
     * Serialises the map passed in, which the caller has already assigned to the flow.
     */
    private fun persistTips(context: Context, map: Map<String, Int>) {
        val appCtx = context.applicationContext
        ioScope.launch {
            runCatching {
                val root = JSONObject()
                for ((orderId, tip) in map) {
                    root.put(orderId, tip)
                }
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_TIPS_JSON, root.toString()).apply()
            }
        }
    }

    private fun persist(context: Context, map: Map<String, RiderDeliveryFeedback>) {
        val appCtx = context.applicationContext
        ioScope.launch {
            // Writes run one at a time and serialise the current in-memory map, so the last write
            // always stores the newest state.
            runCatching { synchronized(this@RiderFeedbackManager) {
                val root = JSONObject()
                for ((orderId, item) in _feedbackByOrder.value) {
                    root.put(orderId, JSONObject().apply {
                        put("orderId", item.orderId)
                        put("riderId", item.riderId)
                        put("riderName", item.riderName)
                        put("customerName", item.customerName)
                        put("starRating", item.starRating)
                        put("complimentTags", JSONArray(item.complimentTags))
                        put("comment", item.comment)
                        put("submittedAt", item.submittedAt)
                        put("tipAmountInr", item.tipAmountInr)
                    })
                }
                // apply() updates the in-memory preferences right away and writes to disk in the
                // background.
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_FEEDBACK_JSON, root.toString()).apply()
            } }
        }
    }

    private fun persistCustomerRatings(context: Context, map: Map<String, CustomerRatingByRider>) {
        val appCtx = context.applicationContext
        ioScope.launch {
            runCatching {
                val root = JSONObject()
                for ((orderId, item) in map) {
                    root.put(orderId, JSONObject().apply {
                        put("orderId", item.orderId)
                        put("riderId", item.riderId)
                        put("riderName", item.riderName)
                        put("customerName", item.customerName)
                        put("starRating", item.starRating)
                        put("behaviorTags", JSONArray(item.behaviorTags))
                        put("comment", item.comment)
                        put("submittedAt", item.submittedAt)
                    })
                }
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_CUSTOMER_RATINGS_JSON, root.toString()).apply()
            }
        }
    }

    private fun persistSuggestions(context: Context, list: List<AppSuggestionEntry>) {
        val appCtx = context.applicationContext
        ioScope.launch {
            runCatching {
                val arr = JSONArray()
                // Only the first 50 entries, the newest ones, are written; the in-memory list is
                // not trimmed until the next process load.
                list.take(50).forEach { item ->
                    arr.put(JSONObject().apply {
                        put("suggestionId", item.suggestionId)
                        put("senderRole", item.senderRole)
                        put("senderName", item.senderName)
                        put("category", item.category)
                        put("message", item.message)
                        put("submittedAt", item.submittedAt)
                    })
                }
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit().putString(KEY_SUGGESTIONS_JSON, arr.toString()).apply()
            }
        }
    }

    /**
     * Exports all currently-known rider ratings and tips as a JSON array.
     */
    @Throws(JSONException::class)
    fun exportRatingsAndTipsToJsonArray(): JSONArray {
        // Covers every orderId that has feedback, a tip entry, or both, each listed once.
        val out = JSONArray()
        val allOrderIds = (_feedbackByOrder.value.keys + _tipsByOrder.value.keys).distinct()
        for (orderId in allOrderIds) {
            val feedback = _feedbackByOrder.value[orderId]
            val tip = _tipsByOrder.value[orderId] ?: 0
            // Include an entry when there's a rating OR when there's a non-zero tip.
            val effectiveTip = maxOf(tip, feedback?.tipAmountInr ?: 0)
            if (feedback == null && effectiveTip <= 0) continue
            out.put(JSONObject().apply {
                put("orderId", orderId)
                put("riderId", feedback?.riderId ?: "")
                put("riderName", feedback?.riderName ?: "Rider Partner")
                put("customerName", feedback?.customerName ?: "Customer")
                put("starRating", feedback?.starRating ?: 5)
                put("complimentTags", JSONArray(feedback?.complimentTags ?: emptyList<String>()))
                put("comment", feedback?.comment ?: "")
                put("submittedAt", feedback?.submittedAt ?: "")
                put("tipAmountInr", effectiveTip)
                // Lets the merge side tell tip-only rows from rated ones; a tip-only row carries
                // placeholder names and 5 stars.
                put("hasRating", feedback != null)
                // Records the export time, read per entry, not when the rating was submitted.
                put("updatedAtEpochMs", System.currentTimeMillis())
            })
        }
        return out
    }

    /**
     * Imports a JSON array of ratings/tips previously exported by [exportRatingsAndTipsToJsonArray]
     * and merges them into local state. Per orderId the higher tip is kept; an incoming rating
     * replaces the local one when none exists, its tip is higher, it adds a comment where the local
     * one has none, or its star rating differs.
     */
    fun mergeRatingsAndTipsFromJsonArray(context: Context, arr: JSONArray?) {
        // A null or empty array returns before loading, so nothing is read or written.
        if (arr == null || arr.length() == 0) return
        ensureLoaded(context)
        var changedTips = false
        var changedRatings = false
        val newTipsMap = _tipsByOrder.value.toMutableMap()
        val newFeedbackMap = _feedbackByOrder.value.toMutableMap()
        for (i in 0 until arr.length()) {
            // Non-object entries and entries with a blank orderId are skipped without affecting
            // the rest.
            val obj = arr.optJSONObject(i) ?: continue
            val orderId = obj.optString("orderId", "").trim()
            if (orderId.isEmpty()) continue
            val incomingTip = obj.optInt("tipAmountInr", 0).coerceAtLeast(0)
            val currentTip = newTipsMap[orderId] ?: 0
            // Tips only ever rise here; an incoming 10 against a local 30 leaves 30.
            if (incomingTip > currentTip) {
                newTipsMap[orderId] = incomingTip
                changedTips = true
            }
            // A missing hasRating counts as rated, but the row must also carry starRating to be
            // treated as a rating.
            val hasRating = obj.optBoolean("hasRating", true)
            if (hasRating && obj.has("starRating")) {
                val tagsArr = obj.optJSONArray("complimentTags") ?: JSONArray()
                val tags = mutableListOf<String>()
                for (t in 0 until tagsArr.length()) tags.add(tagsArr.optString(t))
                // The incoming record's tip is the larger of its own tip and the tips map after
                // the update above, so it is never below the local tip.
                val incoming = RiderDeliveryFeedback(
                    orderId = orderId,
                    riderId = obj.optString("riderId", ""),
                    riderName = obj.optString("riderName", "Rider Partner"),
                    customerName = obj.optString("customerName", "Customer"),
                    starRating = obj.optInt("starRating", 5).coerceIn(1, 5),
                    complimentTags = tags.filter { it.isNotBlank() },
                    comment = obj.optString("comment", ""),
                    submittedAt = obj.optString("submittedAt", ""),
                    tipAmountInr = maxOf(incomingTip, newTipsMap[orderId] ?: 0)
                )
                val existing = newFeedbackMap[orderId]
                // E.g. local 4 stars, tip 10, blank comment against incoming 4 stars, tip 0, with
                // a comment: the comment rule replaces it and the new record keeps tip 10.
                val shouldReplace = existing == null ||
                    incoming.tipAmountInr > existing.tipAmountInr ||
                    (incoming.comment.isNotBlank() && existing.comment.isBlank()) ||
                    incoming.starRating != existing.starRating
                if (shouldReplace) {
                    newFeedbackMap[orderId] = incoming
                    changedRatings = true
                }
            }
        }
        // Flows are reassigned and persisted only when something changed, so a merge that adds
        // nothing triggers no emission and no write.
        if (changedTips) {
            _tipsByOrder.value = newTipsMap
            persistTips(context, newTipsMap)
        }
        if (changedRatings) {
            _feedbackByOrder.value = newFeedbackMap
            persist(context, newFeedbackMap)
        }
    }
}
