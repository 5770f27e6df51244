/*
 * Keeps process-wide session state for the customer and rider roles and rotates motivational and
 * promotional texts for both. A login is written by grantPhoneStorageAndSaveLogin to shared
 * preferences and, when storage is allowed, to two JSON backup files.
 * restoreSavedLoginFromPhoneStorage reads that login back and trusts it only after the session
 * token verifies. syncAccountAndOrdersInBackground restores first, then rewrites identity keys,
 * backups and an orders summary. Delivery texts are published through StateFlows that the UI
 * collects and clears with the dismiss methods, and notifiedDeliveredOrderIds makes each order
 * fire once unless forced. Every preference and file access runs inside runCatching, so failures
 * are dropped silently.
 */
package com.example.ui.components

import com.example.data.model.CustomerOrder
import com.example.security.QuickDeliverySecurityGuard
import com.google.firebase.auth.auth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Being an object, all state here is one shared instance per process and is lost on restart; only
 * the preference keys and backup files below survive.
 */
object MotivationAndPromoManager {

    /**
     * One preferences file holds both roles. Per-role keys are prefixed "customer_" or "rider_",
     * next to the shared synced_orders_json and last_background_sync_epoch_ms entries.
     */
    private const val AUTH_PREFS_NAME = "quick_delivery_user_auth_prefs"

    /**
     * Becomes true only in restoreSavedLoginFromPhoneStorage, when the saved logged-in flag, a
     * verified token and a phone or email are all present. logoutCustomer and
     * deleteUserAccountData reset it.
     */
    @Volatile
    var customerAuthenticatedInSession: Boolean = false

    /**
     * Rider counterpart of customerAuthenticatedInSession, set and cleared by the rider halves of
     * the same methods.
     */
    @Volatile
    var riderAuthenticatedInSession: Boolean = false

    @Volatile
    var riderApprovalBannerMessage: String? = null

    @Volatile
    var lastAuthWasNewSignUp: Boolean = false

    @Volatile
    var forceSignInTabNextOpen: Boolean = false

    // Rotation positions in the message lists so consecutive messages differ
    private var riderIndex = 0
    /**
     * Position in customerPromoNotifications. The modulo in nextCustomerOrderPromoNotification
     * keeps it between 0 and size minus 1.
     */
    private var customerIndex = 0
    /**
     * Position in riderPostDeliveryMotivationMessages. It advances on every published delivery,
     * forced ones included.
     */
    private var riderDeliveryMotivationIndex = 0
    /**
     * Position in customerPostDeliveryMotivationMessages. It advances together with
     * riderDeliveryMotivationIndex but wraps on its own list's size.
     */
    private var customerDeliveryMotivationIndex = 0

    // Energetic rider motivational messages
    private val riderMotivationMessages = listOf(
        "🚀 Shabash Partner! Aapki tezi aur mehnat har customer ke chehre par muskan lati hai — Safe drive karein!",
        "🌟 Zabardast Pickup! Har safal delivery aapke sapno aur kamyabi ko aur kareeb lati hai. Keep going!",
        "💪 Super Rider! Aapki waqt ki pabandi aur imandari Quick Delivery ki asli pehchan hai!",
        "🏆 Champion Effort! Ek aur parcel manzil ki taraf — dhyan se gadi chalayein, aapki suraksha sabse pehle hai!",
        "⚡ Shandar Kaam Partner! Har order ke sath aapki earning aur customer trust dono badh rahe hain!",
        "🔥 Top Performer! Aapki mehnat se aaj phir ek zaroori parcel samay par pahunchega — All the best!",
        "🌈 Proud Partner! Aap sirf parcel nahi, bharosa deliver kar rahe hain — Aise hi aage badhte rahein!",
        "🏅 Great Going! Agla milestone bas kuch hi deliveries door hai — Keep shining!"
    )

    // ── Post-delivery motivation shown to the RIDER once a parcel is delivered ──
    private val riderPostDeliveryMotivationMessages = listOf(
        "🏆 शानदार डिलीवरी पूरी हुई पार्टनर! आपकी मेहनत और समय की पाबंदी ने एक और ग्राहक का दिल जीत लिया — आपकी 80% कमाई वॉलेट में तुरंत क्रेडिट हो गई है! ऐसे ही आगे बढ़ते रहें!",
        "🌟 कमाल कर दिया चैंपियन! हर सफल डिलीवरी आपके परिवार की खुशियों और आपकी तरक्की की नई सीढ़ी है। आप Quick Delivery के असली हीरो हैं!",
        "🚀 सुपरफास्ट और सुरक्षित डिलीवरी! आपकी लगन और ईमानदारी को सलाम — अगली बुकिंग के लिए तैयार रहें, सफलता आपके कदम चूम रही है!",
        "💪 गर्व है आप पर पार्टनर! आपने सिर्फ एक पार्सल नहीं बल्कि विश्वास और खुशी पहुंचाई है। आपकी मेहनत का हर पल अनमोल है!"
    )

    // ── Post-delivery motivation shown to the CUSTOMER once their parcel is delivered ──
    private val customerPostDeliveryMotivationMessages = listOf(
        "🎉 बधाई हो! आपका पार्सल सुरक्षित और समय पर डिलीवर हो गया है! आपके विश्वास और सहयोग से हमारे राइडर पार्टनर्स को आगे बढ़ने की प्रेरणा मिलती है — आपका दिन खुशियों से भरा रहे!",
        "🌟 सफल डिलीवरी! मुस्कुराइए, आपका पार्सल अपनी मंजिल पर पहुंच चुका है। सकारात्मक सोच और सही समय हर काम को आसान बना देते हैं — Quick Delivery चुनने के लिए दिल से धन्यवाद!",
        "🚀 मिशन पूरा हुआ! आपकी हर बुकिंग किसी मेहनती राइडर के सपनों को उड़ान देती है। ऐसे ही मुस्कुराते रहें और आगे बढ़ते रहें!",
        "💫 शानदार अनुभव! समय की कद्र और भरोसे का दूसरा नाम है आपकी और हमारी साझेदारी। आपका आज का दिन बेहद शुभ और सफल रहे!"
    )

    // ── Customer-facing promotional/re-order notifications ──
    private val customerPromoNotifications = listOf(
        "🔔 Quick Notification: Aapka parcel safe hands me hai! Ghar ya office ka agla saman bhejna ho to abhi 1-click me naya order book karein.",
        "🎁 Express Alert: Dost, family ya customer ko kuch aur bhejna hai? Abhi agla order book karein aur super-fast pickup payein!",
        "⚡ Fast City Courier: Dukaan, documents ya tiffin — agla parcel bhi Quick Delivery se bhejein aur live track karein!",
        "🌟 Happy Delivery Update: Aapka order tezi se aage badh raha hai! Zaroorat padne par agla order turant book karein.",
        "🚀 Instant Dispatch Ready: Hamare rider partners aapke area me active hain — apna agla order abhi book karein!"
    )

    // Order IDs for which the post-delivery motivation has already been shown.
    private val notifiedDeliveredOrderIds = mutableSetOf<String>()

    /**
     * Latest rider post-delivery text, or null when none is pending or it was dismissed. Each
     * value starts with the order ID, so consecutive deliveries publish different strings and
     * collectors see each one.
     */
    private val _riderPostDeliveryMotivation = MutableStateFlow<String?>(null)
    val riderPostDeliveryMotivation = _riderPostDeliveryMotivation.asStateFlow()

    private val _customerPostDeliveryMotivation = MutableStateFlow<String?>(null)
    val customerPostDeliveryMotivation = _customerPostDeliveryMotivation.asStateFlow()

    /**
     * Summary of the most recently published delivery. Nothing in this object clears it.
     */
    private val _lastDeliveredOrderBadge = MutableStateFlow<String?>(null)
    val lastDeliveredOrderBadge = _lastDeliveredOrderBadge.asStateFlow()

    /**
     * Read here only by shouldShowLaunchOverlayOnce. Because riderIntroCompleted starts true,
     * overlay suppression depends on this flag alone unless the rider flag is changed.
     */
    @Volatile var customerIntroCompleted: Boolean = false

    @Volatile var riderIntroCompleted: Boolean = true

    // Cached auth identity, kept in sync with the phone storage.
    @Volatile var cachedCustomerName: String = ""
    /**
     * These caches hold sanitized values from restore or grant. They are the last fallback in
     * restore when neither the preferences nor a verified backup supplies a field.
     */
    @Volatile var cachedCustomerPhone: String = ""
    @Volatile var cachedCustomerEmail: String = ""
    @Volatile var cachedRiderName: String = ""
    @Volatile var cachedRiderPhone: String = ""
    @Volatile var cachedRiderEmail: String = ""

    /**
     * Loaded from preferences on restore, set by grant and cleared by delete. In
     * syncAccountAndOrdersInBackground it decides whether the customer backup files are rewritten.
     */
    private val _customerStoragePermissionGranted = MutableStateFlow(false)
    val customerStoragePermissionGranted = _customerStoragePermissionGranted.asStateFlow()

    private val _riderStoragePermissionGranted = MutableStateFlow(false)
    val riderStoragePermissionGranted = _riderStoragePermissionGranted.asStateFlow()

    /**
     * Titles already passed to shouldShowLaunchOverlayOnce. Set.add returning false for a
     * duplicate is what gives the once-per-session answer.
     */
    private val shownLaunchOverlaysInSession = mutableSetOf<String>()

    /**
     * Restores a signed-in account from the phone storage.
     */
    fun restoreSavedLoginFromPhoneStorage(context: android.content.Context) {
        // One runCatching wraps both halves, so an exception in the customer half also skips the
        // whole rider restore.
        runCatching {
            val prefs = context.getSharedPreferences(AUTH_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            // Permission flags are loaded before, and independently of, any token check.
            _customerStoragePermissionGranted.value = prefs.getBoolean("customer_storage_permission_granted", false)
            _riderStoragePermissionGranted.value = prefs.getBoolean("rider_storage_permission_granted", false)

            // readBackupJsonFromPhoneStorage returns null unless the file's own token verifies, so
            // an unverifiable backup contributes no fields.
            val customerBackup = readBackupJsonFromPhoneStorage(context, "customer")
            // Each field tries preferences, then a non-blank backup value, then the in-memory
            // cache. An empty string stored in preferences still wins, because only null falls
            // through to the backup.
            val customerName = prefs.getString("customer_name", null)
                ?: customerBackup?.optString("name").takeUnless { it.isNullOrBlank() }
                ?: cachedCustomerName
            val customerPhone = prefs.getString("customer_phone", null)
                ?: customerBackup?.optString("phone").takeUnless { it.isNullOrBlank() }
                ?: cachedCustomerPhone
            val customerEmail = prefs.getString("customer_email", null)
                ?: customerBackup?.optString("email").takeUnless { it.isNullOrBlank() }
                ?: cachedCustomerEmail
            // The token has no cache fallback; null here means no token exists in either store.
            val customerToken = prefs.getString("customer_session_token", null)
                ?: customerBackup?.optString("sessionToken").takeUnless { it.isNullOrBlank() }
            val customerLoggedIn = prefs.getBoolean("customer_logged_in", false)
            // Without any token the fields are still cached, but the check below then fails on the
            // null token. A token that fails verification leaves the caches untouched and ends the
            // session.
            if (customerToken == null ||
                QuickDeliverySecurityGuard.verifyRoleSessionToken(context, customerToken, "customer", customerName, customerPhone, customerEmail)
            ) {
                // sanitizeText trims the cached name to at most 80 characters, the same limit
                // grant applies.
                cachedCustomerName = QuickDeliverySecurityGuard.sanitizeText(customerName, maxLength = 80)
                cachedCustomerPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(customerPhone)
                cachedCustomerEmail = QuickDeliverySecurityGuard.sanitizeEmail(customerEmail)
                // All three must hold: the logged-in flag, a token, and at least one non-blank
                // contact after sanitizing. Example: flag true, token verified, phone and email
                // both blank gives false.
                customerAuthenticatedInSession = customerLoggedIn && customerToken != null &&
                    (cachedCustomerPhone.isNotBlank() || cachedCustomerEmail.isNotBlank())
            } else {
                customerAuthenticatedInSession = false
            }

            // Rider restore repeats the customer steps against the rider keys and backup file.
            val riderBackup = readBackupJsonFromPhoneStorage(context, "rider")
            val riderName = prefs.getString("rider_name", null)
                ?: riderBackup?.optString("name").takeUnless { it.isNullOrBlank() }
                ?: cachedRiderName
            val riderPhone = prefs.getString("rider_phone", null)
                ?: riderBackup?.optString("phone").takeUnless { it.isNullOrBlank() }
                ?: cachedRiderPhone
            val riderEmail = prefs.getString("rider_email", null)
                ?: riderBackup?.optString("email").takeUnless { it.isNullOrBlank() }
                ?: cachedRiderEmail
            val riderToken = prefs.getString("rider_session_token", null)
                ?: riderBackup?.optString("sessionToken").takeUnless { it.isNullOrBlank() }
            val riderLoggedIn = prefs.getBoolean("rider_logged_in", false)
            if (riderToken == null ||
                QuickDeliverySecurityGuard.verifyRoleSessionToken(context, riderToken, "rider", riderName, riderPhone, riderEmail)
            ) {
                cachedRiderName = QuickDeliverySecurityGuard.sanitizeText(riderName, maxLength = 80)
                cachedRiderPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(riderPhone)
                cachedRiderEmail = QuickDeliverySecurityGuard.sanitizeEmail(riderEmail)
                riderAuthenticatedInSession = riderLoggedIn && riderToken != null &&
                    (cachedRiderPhone.isNotBlank() || cachedRiderEmail.isNotBlank())
            } else {
                riderAuthenticatedInSession = false
            }
        }
    }

    /**
     * Any role string other than "rider" (ignoring case and surrounding spaces) is saved as
     * customer. The method does not set the authenticated flags; a later restore derives them from
     * the keys it writes.
     */
    fun grantPhoneStorageAndSaveLogin(
        context: android.content.Context,
        rolePrefix: String,
        name: String,
        phone: String,
        email: String,
        storageAllowed: Boolean = true,
    ) {
        runCatching {
            val cleanRole = if (rolePrefix.trim().lowercase() == "rider") "rider" else "customer"
            // A name that is blank after sanitizing is replaced by a role-specific placeholder.
            val cleanName = QuickDeliverySecurityGuard.sanitizeText(name, maxLength = 80).ifBlank {
                if (cleanRole == "rider") "Partner User" else "Customer User"
            }
            val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(phone).ifBlank {
                // A blank phone stays blank only for a customer whose raw email argument is
                // non-blank. Every other blank phone is replaced by the fixed fallback number,
                // e.g. a rider with phone "" and any email.
                if (cleanRole == "customer" && email.isNotBlank()) "" else "9876543210"
            }
            val cleanEmail = QuickDeliverySecurityGuard.sanitizeEmail(email)
            // The token is issued over the same cleaned values that are stored, so verification in
            // restore compares matching fields.
            val signedToken = QuickDeliverySecurityGuard.issueRoleSessionToken(context, cleanRole, cleanName, cleanPhone, cleanEmail)

            val prefs = context.getSharedPreferences(AUTH_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            // One editor commits all of the role's keys together; apply persists them
            // asynchronously.
            prefs.edit()
                .putString("${cleanRole}_name", cleanName)
                .putString("${cleanRole}_phone", cleanPhone)
                .putString("${cleanRole}_email", cleanEmail)
                .putString("${cleanRole}_session_token", signedToken)
                .putBoolean("${cleanRole}_logged_in", true)
                .putBoolean("${cleanRole}_storage_permission_granted", storageAllowed)
                .putLong("${cleanRole}_saved_timestamp", System.currentTimeMillis())
                .apply()

            // Memory caches receive exactly the values just written to preferences.
            if (cleanRole == "customer") {
                cachedCustomerName = cleanName
                cachedCustomerPhone = cleanPhone
                cachedCustomerEmail = cleanEmail
                _customerStoragePermissionGranted.value = storageAllowed
            } else {
                cachedRiderName = cleanName
                cachedRiderPhone = cleanPhone
                cachedRiderEmail = cleanEmail
                _riderStoragePermissionGranted.value = storageAllowed
            }

            // The backup reuses signedToken rather than issuing a second one.
            if (storageAllowed) {
                writeBackupJsonToPhoneStorage(context, cleanRole, cleanName, cleanPhone, cleanEmail, signedToken)
            }
        }
    }

    /**
     * Reloads the saved login, fills gaps from the Firebase account values, then rewrites both
     * roles' identity keys plus a JSON summary of the given orders. Session tokens and logged-in
     * flags are left as stored.
     */
    fun syncAccountAndOrdersInBackground(
        context: android.content.Context,
        orders: List<CustomerOrder>,
        authEmail: String? = null,
        authDisplayName: String? = null
    ) {
        runCatching {
            // Restoring first makes the cached values written back below reflect what storage
            // currently holds.
            restoreSavedLoginFromPhoneStorage(context)

            // The auth email fills the cache only when the customer is not authenticated in
            // session and has no cached email. The display name fills any blank cached name
            // regardless of session state.
            if (!customerAuthenticatedInSession && !authEmail.isNullOrBlank() && cachedCustomerEmail.isBlank()) cachedCustomerEmail = authEmail
            if (!authDisplayName.isNullOrBlank() && cachedCustomerName.isBlank()) cachedCustomerName = authDisplayName

            val prefs = context.getSharedPreferences(AUTH_PREFS_NAME, android.content.Context.MODE_PRIVATE)
            // One JSON object per order. A blank customer name or phone falls back to the cache,
            // and a null rider ID or name is stored as "".
            val ordersSummary = org.json.JSONArray()
            orders.forEach { order ->
                ordersSummary.put(
                    org.json.JSONObject().apply {
                        put("orderId", order.orderId)
                        put("status", order.orderStatus.name)
                        put("customerName", order.customerName.ifBlank { cachedCustomerName })
                        put("customerPhone", order.customerPhone.ifBlank { cachedCustomerPhone })
                        put("pickupAddress", order.pickupAddress.formattedAddress())
                        put("dropAddress", order.dropAddress.formattedAddress())
                        put("totalAmount", order.totalAmount)
                        put("assignedRiderId", order.assignedRiderId ?: "")
                        put("assignedRiderName", order.assignedRiderName ?: "")
                    }
                )
            }
            // Both roles are written even when one was never signed in, storing empty strings.
            // Restore then reads those non-null empty strings in preference to the backup.
            prefs.edit()
                .putString("customer_name", cachedCustomerName)
                .putString("customer_phone", cachedCustomerPhone)
                .putString("customer_email", cachedCustomerEmail)
                .putString("rider_name", cachedRiderName)
                .putString("rider_phone", cachedRiderPhone)
                .putString("rider_email", cachedRiderEmail)
                .putString("synced_orders_json", ordersSummary.toString())
                .putLong("last_background_sync_epoch_ms", System.currentTimeMillis())
                .apply()

            // No token is passed, so writeBackupJsonToPhoneStorage issues a fresh one over the
            // cached values.
            if (_customerStoragePermissionGranted.value) {
                writeBackupJsonToPhoneStorage(context, "customer", cachedCustomerName, cachedCustomerPhone, cachedCustomerEmail)
            }
            if (_riderStoragePermissionGranted.value) {
                writeBackupJsonToPhoneStorage(context, "rider", cachedRiderName, cachedRiderPhone, cachedRiderEmail)
            }
        }
    }

    /**
     * Builds one role's identity and token into a JSON object and writes the same text to a file
     * in filesDir and to a copy in the private login_backup directory.
     */
    private fun writeBackupJsonToPhoneStorage(
        context: android.content.Context,
        rolePrefix: String,
        name: String,
        phone: String,
        email: String,
        sessionToken: String? = null
    ) {
        runCatching {
            val cleanRole = if (rolePrefix.trim().lowercase() == "rider") "rider" else "customer"
            val cleanName = QuickDeliverySecurityGuard.sanitizeText(name, maxLength = 80)
            val cleanPhone = QuickDeliverySecurityGuard.sanitizePhoneNumber(phone)
            val cleanEmail = QuickDeliverySecurityGuard.sanitizeEmail(email)
            // A supplied token is stored as given; otherwise one is issued from the cleaned
            // fields, so the backup always verifies against its own contents.
            val resolvedToken = sessionToken ?: QuickDeliverySecurityGuard.issueRoleSessionToken(context, cleanRole, cleanName, cleanPhone, cleanEmail)
            val backup = org.json.JSONObject().apply {
                put("role", cleanRole)
                put("name", cleanName)
                put("phone", cleanPhone)
                put("email", cleanEmail)
                put("sessionToken", resolvedToken)
                put("savedAtEpochMs", System.currentTimeMillis())
                put("autoLoginEnabled", true)
            }
            val payload = backup.toString()
            // writeText replaces any earlier backup. If this write throws, the second copy is not
            // attempted.
            java.io.File(context.filesDir, "quick_delivery_${cleanRole}_login_backup.json").writeText(payload)
            // The login_backup copy is read only when the filesDir copy is missing.
            context.getDir("login_backup", android.content.Context.MODE_PRIVATE)?.let { dir ->
                if (!dir.exists()) dir.mkdirs()
                java.io.File(dir, "quick_delivery_${cleanRole}_login_backup.json").writeText(payload)
            }
        }
    }

    /**
     * Returns null when neither file exists, the chosen file fails to parse, or its token is blank
     * or does not verify against the file's own role, name, phone and email.
     */
    private fun readBackupJsonFromPhoneStorage(context: android.content.Context, rolePrefix: String): org.json.JSONObject? {
        return runCatching {
            val cleanRole = if (rolePrefix.trim().lowercase() == "rider") "rider" else "customer"
            val internal = java.io.File(context.filesDir, "quick_delivery_${cleanRole}_login_backup.json")
            // The filesDir copy wins whenever it exists. If that copy is corrupt, parsing throws
            // and the result is null, even when the login_backup copy is intact.
            val json = if (internal.exists()) {
                org.json.JSONObject(internal.readText())
            } else {
                val copy = context.getDir("login_backup", android.content.Context.MODE_PRIVATE)?.let {
                    java.io.File(it, "quick_delivery_${cleanRole}_login_backup.json")
                }
                if (copy != null && copy.exists()) org.json.JSONObject(copy.readText()) else null
            }
            // A backup is only used when it carries a token that matches its identity
            json?.takeIf {
                val token = it.optString("sessionToken", "")
                token.isNotBlank() &&
                    QuickDeliverySecurityGuard.verifyRoleSessionToken(
                        context = context,
                        token = token,
                        expectedRole = cleanRole,
                        expectedName = it.optString("name"),
                        expectedPhone = it.optString("phone"),
                        expectedEmail = it.optString("email")
                    )
            }
        }.getOrNull()
    }

    /**
     * Ends the customer session in memory immediately. With a context it also stores a false
     * logged-in flag so the next restore stays signed out. The name, phone, email, token and
     * backup files are kept.
     */
    fun logoutCustomer(context: android.content.Context? = null) {
        customerAuthenticatedInSession = false
        if (context != null) {
            runCatching {
                context.getSharedPreferences(AUTH_PREFS_NAME, android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("customer_logged_in", false)
                    .apply()
            }
        }
    }

    /**
     * Rider version of logoutCustomer, with the same scope: only the session flag and the saved
     * logged-in flag change.
     */
    fun logoutRider(context: android.content.Context? = null) {
        riderAuthenticatedInSession = false
        if (context != null) {
            runCatching {
                context.getSharedPreferences(AUTH_PREFS_NAME, android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("rider_logged_in", false)
                    .apply()
            }
        }
    }
    
    /**
     * Clears the cached identity, saved preferences and backup files of the given role and signs out of Firebase.
     */
    fun deleteUserAccountData(context: android.content.Context, rolePrefix: String) {
        // Same role normalization as grant, so any value other than "rider" clears customer data.
        val cleanRole = if (rolePrefix.trim().lowercase() == "rider") "rider" else "customer"
        
        // Memory is cleared first, so the session ends even if the storage steps below fail.
        if (cleanRole == "rider") {
            riderAuthenticatedInSession = false
            _riderStoragePermissionGranted.value = false
            cachedRiderName = ""
            cachedRiderPhone = ""
            cachedRiderEmail = ""
        } else {
            customerAuthenticatedInSession = false
            _customerStoragePermissionGranted.value = false
            cachedCustomerName = ""
            cachedCustomerPhone = ""
            cachedCustomerEmail = ""
        }
        
        // Removes every per-role key that grant writes. synced_orders_json goes only for the
        // customer, and last_background_sync_epoch_ms is kept.
        runCatching {
            context.getSharedPreferences(AUTH_PREFS_NAME, android.content.Context.MODE_PRIVATE)
                .edit()
                .remove("${cleanRole}_name")
                .remove("${cleanRole}_phone")
                .remove("${cleanRole}_email")
                .remove("${cleanRole}_logged_in")
                .remove("${cleanRole}_storage_permission_granted")
                .remove("${cleanRole}_session_token")
                .remove("${cleanRole}_saved_timestamp")
                .also { if (cleanRole == "customer") it.remove("synced_orders_json") }
                .apply()
        }
        // Both backup copies are deleted so a later restore cannot refill the role from files.
        runCatching {
            val internalFile = java.io.File(context.filesDir, "quick_delivery_${cleanRole}_login_backup.json")
            if (internalFile.exists()) internalFile.delete()
            context.getDir("login_backup", android.content.Context.MODE_PRIVATE)?.let { dir ->
                val copyFile = java.io.File(dir, "quick_delivery_${cleanRole}_login_backup.json")
                if (copyFile.exists()) copyFile.delete()
            }
        }
        // Best-effort Firebase sign out
        runCatching {
            // Signs the single Firebase user out whichever role was deleted; a failure is ignored.
            com.google.firebase.Firebase.auth.signOut()
        }
    }

    /**
     * Returns the current rider pickup text and advances the rotation. With 8 messages, calls 1 to
     * 8 return entries 0 to 7 and call 9 returns entry 0 again.
     */
    fun nextRiderPickupMotivation(): String {
        val msg = riderMotivationMessages[riderIndex % riderMotivationMessages.size]
        riderIndex = (riderIndex + 1) % riderMotivationMessages.size
        return msg
    }

    /**
     * Same rotation over the 5 promo texts: the sixth call returns the first text again.
     */
    fun nextCustomerOrderPromoNotification(): String {
        val msg = customerPromoNotifications[customerIndex % customerPromoNotifications.size]
        customerIndex = (customerIndex + 1) % customerPromoNotifications.size
        return msg
    }

    /**
     * Publishes the post-delivery motivation messages for both the rider and the customer.
     * Runs once per order unless forced.
     * @param forceTrigger when true bypasses the one-time-per-order guard.
     */
    fun notifySuccessfulDeliveryMotivationForBoth(order: com.example.data.model.CustomerOrder, forceTrigger: Boolean = false) {
        // A forced call skips this check, but the order ID is still recorded on the next line;
        // adding an existing ID to the set has no effect.
        if (!forceTrigger && notifiedDeliveredOrderIds.contains(order.orderId)) return
        notifiedDeliveredOrderIds.add(order.orderId)

        // Rider and customer indices advance on every publish and wrap separately. Example: both
        // lists have 4 entries, so index 3 yields entry 3 and resets to 0.
        val riderMsg = riderPostDeliveryMotivationMessages[riderDeliveryMotivationIndex % riderPostDeliveryMotivationMessages.size]
        riderDeliveryMotivationIndex = (riderDeliveryMotivationIndex + 1) % riderPostDeliveryMotivationMessages.size

        val customerMsg = customerPostDeliveryMotivationMessages[customerDeliveryMotivationIndex % customerPostDeliveryMotivationMessages.size]
        customerDeliveryMotivationIndex = (customerDeliveryMotivationIndex + 1) % customerPostDeliveryMotivationMessages.size

        // The badge and rider text embed totalAmount and riderEarning as their string forms.
        _lastDeliveredOrderBadge.value = "Order #${order.orderId} • ${order.totalAmount} (Rider Earning: ${order.riderEarning})"
        _riderPostDeliveryMotivation.value = "Order #${order.orderId} Delivered (${order.riderEarning}): $riderMsg"
        _customerPostDeliveryMotivation.value = "Order #${order.orderId} Delivered: $customerMsg"
    }

    /**
     * Observes a list of orders and fires the post-delivery motivation for any DELIVERED order not yet notified.
     * On the first sync all existing deliveries are marked as seen and only the first one is shown.
     */
    fun observeOrdersForDeliveryMotivation(orders: List<com.example.data.model.CustomerOrder>) {
        // Only DELIVERED orders are considered; other statuses never publish.
        val deliveredOrders = orders.filter { it.orderStatus == com.example.data.model.OrderStatus.DELIVERED }
        // An empty notified set is treated as the first sync. Every delivered order is marked seen
        // and only the first in list order is published; forcing is needed because its ID was just
        // added. Example: [X, Y] publishes X, then a later [X, Y, Z] publishes only Z.
        if (notifiedDeliveredOrderIds.isEmpty() && deliveredOrders.isNotEmpty()) {
            // First sync in this session: mark all existing deliveries as seen without a burst of pop-ups,
            // showing the motivation only for the first delivered order.
            deliveredOrders.forEach { notifiedDeliveredOrderIds.add(it.orderId) }
            notifySuccessfulDeliveryMotivationForBoth(deliveredOrders.first(), forceTrigger = true)
            return
        }
        deliveredOrders.forEach { order ->
            if (!notifiedDeliveredOrderIds.contains(order.orderId)) {
                // Forced because the contains check was already done here. When several new
                // deliveries arrive in one call, each is published in turn and the StateFlows keep
                // only the last.
                notifySuccessfulDeliveryMotivationForBoth(order, forceTrigger = true)
            }
        }
    }

    /**
     * Setting null hides the message. The next published delivery sets a new value.
     */
    fun dismissRiderPostDeliveryMotivation() { _riderPostDeliveryMotivation.value = null }
    fun dismissCustomerPostDeliveryMotivation() { _customerPostDeliveryMotivation.value = null }

    /** Returns true once per session for each title, and never once both intros are completed. */
    fun shouldShowLaunchOverlayOnce(appTitle: String): Boolean {
        // Once both intros are done, the title is still recorded but false is returned. Example:
        // with customerIntroCompleted false, the first call for "X" returns true and later calls
        // return false.
        if (customerIntroCompleted && riderIntroCompleted) {
            shownLaunchOverlaysInSession.add(appTitle)
            return false
        }
        return shownLaunchOverlaysInSession.add(appTitle)
    }
}
