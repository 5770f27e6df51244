/*
 * Guards a delivery app's write paths from one singleton: sliding-window rate limits per actor and
 * endpoint, an 8-second duplicate-order block keyed on a SHA-256 fingerprint of actor and route,
 * and a capped in-memory audit log of allowed and blocked decisions. The limit checks, the audit
 * recorder, the audit reader and the reset all hold one lock over three in-memory collections, so
 * this state lasts only as long as the process. Input helpers reduce text, phones, bank accounts,
 * IFSC codes, UPI IDs and emails to fixed character sets before validating them. Role session
 * tokens are JSON payloads signed with HMAC-SHA256 and checked for signature, role, expiry and
 * optional identity fields.
 */
package com.example.security

import android.content.Context
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object QuickDeliverySecurityGuard {

    /**
     * Built only by validateAndSanitizeOrderInputs after every check passes, so each field already
     * holds its cleaned form: a 10-digit phone and addresses of at least 3 characters.
     */
    data class SanitizedOrderFields(
        val customerName: String,
        val customerPhone: String,
        val pickupAddress: String,
        val dropAddress: String
    )

    /**
     * One audit entry; actorKey is cut to 64 characters and detail to 240 when recorded, and
     * allowed is false for every blocked decision.
     */
    data class SecurityAuditEvent(
        val timestampEpochMs: Long,
        val category: String,
        val actorKey: String,
        val allowed: Boolean,
        val detail: String
    )

    // Role scoped request guards for critical write-paths.
    const val ENDPOINT_ORDER_CREATE = "ORDER_CREATE"
    const val ENDPOINT_AUTH_ATTEMPT = "AUTH_ATTEMPT"
    const val ENDPOINT_ORDER_CHAT = "ORDER_CHAT"
    const val ENDPOINT_RIDER_CLAIM = "RIDER_CLAIM"
    const val ENDPOINT_ADMIN_MUTATION = "ADMIN_MUTATION"

    /**
     * Window lengths shared by the sliding-window checks: entries older than these are pruned
     * before counting.
     */
    private const val ONE_MINUTE_MS = 60_000L
    private const val ONE_HOUR_MS = 3_600_000L
    /**
     * Limits enforced by checkAndRecordOrderPlacement; the pending cap relies on a count the
     * caller passes in, since no pending orders are tracked here.
     */
    const val MAX_ORDERS_PER_MINUTE = 5
    const val MAX_ORDERS_PER_HOUR = 20
    const val MAX_ACTIVE_PENDING_ORDERS_PER_USER = 5
    const val DUPLICATE_ORDER_COOLDOWN_MS = 8_000L

    /**
     * 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms, added to the issue time to form the token's exp
     * claim.
     */
    private const val SESSION_TOKEN_TTL_MS = 30L * 24L * 60L * 60L * 1000L // 30 days

    /**
     * Single monitor guarding the three collections below; every read or write of them happens
     * inside synchronized(lock).
     */
    private val lock = Any()
    /**
     * Maps "ENDPOINT:actor" to the timestamps of allowed calls; checkAndRecordOrderPlacement and
     * checkAndRecordEndpointCall build the same key for ORDER_CREATE, so they share that list.
     */
    private val endpointCallHistory = mutableMapOf<String, MutableList<Long>>()
    /**
     * Maps an order fingerprint to the time it was last allowed; entries older than a minute are
     * pruned on each placement check.
     */
    private val recentOrderFingerprints = mutableMapOf<String, Long>()
    /**
     * Oldest-first queue; recordSecurityEvent evicts from the front once it holds 120 events.
     */
    private val securityAuditLog = ArrayDeque<SecurityAuditEvent>(128)

    // Basic anti-pattern checks applied to user input.
    private val dangerousMarkupRegex = Regex(
        "(?i)(<\\s*/?\\s*(script|iframe|object|embed|svg|link|style|meta)[^>]*>|javascript\\s*:|vbscript\\s*:|data\\s*:\\s*text/html|on(error|load|click|mouseover|focus)\\s*=)"
    )
    /**
     * Matches MongoDB-style query operators and prototype-pollution keys so sanitizeText can
     * delete them from free text.
     */
    private val noSqlOperatorRegex = Regex("(?i)(\\\$where|\\\$ne|\\\$gt|\\\$lt|\\\$gte|\\\$lte|\\\$regex|__proto__|constructor\\.prototype)")
    /**
     * Tab, line feed and carriage return (0x09, 0x0A, 0x0D) are left out of the class so they
     * survive here and are later collapsed into single spaces by sanitizeText.
     */
    private val controlCharsRegex = Regex("[\\u0000-\\u0008\\u000B\\u000C\\u000E-\\u001F\\u007F]")
    /**
     * Runs after the markup pattern so any bracket left by a partial tag is still removed.
     */
    private val angleBracketRegex = Regex("[<>]")

    /**
     * Phone strings rejected outright by both phone validators, compared after sanitizePhoneNumber
     * has reduced input to digits.
     */
    private val blockedFakePhones = setOf(
        "0000000000","1111111111","2222222222","3333333333","4444444444",
        "5555555555","6666666666","7777777777","8888888888","9999999999",
        "1234567890","0123456789",""
    ).filter { it.isNotBlank() }.toSet()

/**
 * Clears rate histories, fingerprints and the audit log together under the lock, so no check sees
 * a half-cleared state.
 */
fun resetRateLimitsForTesting() {
        synchronized(lock) {
            endpointCallHistory.clear()
            recentOrderFingerprints.clear()
            securityAuditLog.clear()
        }
    }

    /**
     * Returns at most limit events, newest first; a limit larger than the log returns all of them,
     * and a negative limit makes takeLast throw.
     */
    fun getRecentSecurityAuditEvents(limit: Int = 50): List<SecurityAuditEvent> = synchronized(lock) {
        securityAuditLog.takeLast(limit).reversed()
    }

    /**
     * Re-entering synchronized(lock) from callers that already hold it is allowed because JVM
     * monitors are reentrant.
     */
    private fun recordSecurityEvent(
        category: String,
        actorKey: String,
        allowed: Boolean,
        detail: String,
        nowEpochMs: Long = System.currentTimeMillis()
    ) = synchronized(lock) {
        // Keeps the log at 120 entries by dropping the oldest before adding, even though the deque
        // was sized for 128.
        if (securityAuditLog.size >= 120) {
            securityAuditLog.removeFirst()
        }
        securityAuditLog.addLast(
            SecurityAuditEvent(
                timestampEpochMs = nowEpochMs,
                category = category,
                actorKey = actorKey.take(64),
                allowed = allowed,
                detail = detail.take(240)
            )
        )
    }

    /**
     * Runs its checks in a fixed order (pending-order cap, duplicate route, per-minute limit,
     * per-hour limit) and returns the first failure. Only a fully passing call adds a timestamp
     * and fingerprint, so blocked retries never lengthen a lockout. A return inside synchronized
     * leaves the inline block and releases the lock.
     */
    fun checkAndRecordOrderPlacement(
        actorKey: String,
        pickupAddress: String,
        dropAddress: String,
        vehicleType: String,
        activePendingOrdersCount: Int = 0,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Result<Unit> {
        return synchronized(lock) {
            // Blank or null actors all fall into the single "anon_customer" bucket and share its
            // limits.
            val normalizedActor = sanitizeIdentifier(actorKey).ifBlank { "anon_customer" }

            if (activePendingOrdersCount >= MAX_ACTIVE_PENDING_ORDERS_PER_USER) {
                val msg = "Rate limit protection: You already have ${activePendingOrdersCount} active unassigned orders. " +
                    "Please wait for rider assignment or cancel an existing order before booking more."
                recordSecurityEvent("ORDER_QUEUE_CAP", normalizedActor, false, msg, nowEpochMs)
                return Result.failure(IllegalStateException(msg))
            }

            // Lowercasing the cleaned addresses and uppercasing the vehicle makes "MG Road" and
            // "mg  road" yield the same fingerprint, so trivial edits do not bypass the duplicate
            // check.
            val normalizedPickup = sanitizeText(pickupAddress, 300).lowercase(Locale.ROOT)
            val normalizedDrop = sanitizeText(dropAddress, 300).lowercase(Locale.ROOT)
            val normalizedVehicle = vehicleType.uppercase(Locale.ROOT)
            val orderFingerprint = sha256Hex("$normalizedActor|$normalizedPickup|$normalizedDrop|$normalizedVehicle")

            // Pruning at one minute is safe because the cooldown is only 8 seconds; older
            // fingerprints can never block.
            recentOrderFingerprints.entries.removeIf { nowEpochMs - it.value > ONE_MINUTE_MS }
            val lastSameRouteMs = recentOrderFingerprints[orderFingerprint]
            if (lastSameRouteMs != null) {
                val delta = nowEpochMs - lastSameRouteMs
                // Example: last allowed at 1,000 ms, now 4,500 ms, delta 3,500 falls in 0 until
                // 8,000, so waitSec = (8,000 − 3,500) / 1,000 = 4. At delta 7,500 the integer
                // division gives 0, raised to 1. A negative delta is not treated as a duplicate.
                if (delta in 0 until DUPLICATE_ORDER_COOLDOWN_MS) {
                    val waitSec = ((DUPLICATE_ORDER_COOLDOWN_MS - (nowEpochMs - lastSameRouteMs)) / 1000L).coerceAtLeast(1L)
                    val msg = "Duplicate order protection: An identical order was just placed. " +
                        "Please wait ${waitSec}s before placing the same order again."
                    recordSecurityEvent("ORDER_DUPLICATE_BLOCKED", normalizedActor, false, msg, nowEpochMs)
                    return Result.failure(IllegalStateException(msg))
                }
            }

            val key = "$ENDPOINT_ORDER_CREATE:$normalizedActor"
            val callHistory = endpointCallHistory.getOrPut(key) { mutableListOf() }
            // Keeps one hour of history so the hourly cap below can use the list size directly,
            // while the minute check filters it.
            callHistory.removeIf { nowEpochMs - it > ONE_HOUR_MS }

            // Uses <= so a call exactly 60,000 ms old still counts toward the minute, matching the
            // prune above, which removes only entries strictly older.
            val callsLastMinute = callHistory.count { nowEpochMs - it <= ONE_MINUTE_MS }
            if (callsLastMinute >= MAX_ORDERS_PER_MINUTE) {
                val msg = "Order rate limit exceeded: Maximum $MAX_ORDERS_PER_MINUTE orders allowed per minute to prevent automated spam. Please wait a moment and try again."
                recordSecurityEvent("ORDER_RATE_LIMIT_MINUTE", normalizedActor, false, msg, nowEpochMs)
                return Result.failure(IllegalStateException(msg))
            }

            if (callHistory.size >= MAX_ORDERS_PER_HOUR) {
                val msg = "Order rate limit exceeded: Maximum $MAX_ORDERS_PER_HOUR orders allowed per hour per account."
                recordSecurityEvent("ORDER_RATE_LIMIT_HOUR", normalizedActor, false, msg, nowEpochMs)
                return Result.failure(IllegalStateException(msg))
            }

            // The history and the fingerprint are updated together only on success, so the next
            // identical order within 8 s is blocked.
            callHistory.add(nowEpochMs)
            recentOrderFingerprints[orderFingerprint] = nowEpochMs
            recordSecurityEvent("ORDER_PLACEMENT_ALLOWED", normalizedActor, true, "Order rate-limit check passed", nowEpochMs)
            Result.success(Unit)
        }
    }

    /**
     * Generic one-minute sliding limit per endpoint and actor; unlike order placement it writes no
     * audit event when a call is allowed.
     */
    fun checkAndRecordEndpointCall(
        endpoint: String,
        actorKey: String,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Result<Unit> {
        return synchronized(lock) {
            val normalizedActor = sanitizeIdentifier(actorKey).ifBlank { "default_actor" }
            // Per-endpoint caps per minute; any endpoint string not listed here gets 15.
            val maxPerMinute = when (endpoint) {
                ENDPOINT_AUTH_ATTEMPT -> 6
                ENDPOINT_ORDER_CREATE -> 5
                ENDPOINT_ORDER_CHAT -> 12
                ENDPOINT_ADMIN_MUTATION -> 30
                ENDPOINT_RIDER_CLAIM -> 10
                else -> 15
            }

            val key = "$endpoint:$normalizedActor"
            val callHistory = endpointCallHistory.getOrPut(key) { mutableListOf() }
            // Example: with cap 6 for AUTH_ATTEMPT, six calls within the last 60 s block the
            // seventh until the oldest ages past a minute and is pruned.
            callHistory.removeIf { nowEpochMs - it > ONE_MINUTE_MS }

            if (callHistory.size >= maxPerMinute) {
                val msg = "Rate limit exceeded for $endpoint (max $maxPerMinute requests/min). Please wait before retrying."
                // The audit actor includes the endpoint, so log entries for different endpoints
                // stay distinguishable.
                recordSecurityEvent("ENDPOINT_RATE_LIMIT", "$endpoint:$normalizedActor", false, msg, nowEpochMs)
                return Result.failure(IllegalStateException(msg))
            }

            callHistory.add(nowEpochMs)
            Result.success(Unit)
        }
    }

    /**
     * Null or blank input yields "", which callers treat as missing.
     */
    fun sanitizeText(input: String?, maxLength: Int = 300): String {
        if (input.isNullOrBlank()) return ""

        var cleaned = input
        cleaned = cleaned.replace(controlCharsRegex, "")
        cleaned = cleaned.replace(dangerousMarkupRegex, "")
        cleaned = cleaned.replace(noSqlOperatorRegex, "")
        // Example: "<scr<script>ipt>" loses its inner "<script>" to the markup pattern, leaving
        // "<script>". This step then strips the brackets, giving "script".
        cleaned = cleaned.replace(angleBracketRegex, "")
        // Collapses runs of spaces, tabs and newlines into single spaces before truncating to
        // maxLength.
        cleaned = cleaned.replace(Regex("\\s+"), " ").trim()

        return cleaned.take(maxLength)
    }

    fun sanitizeIdentifier(input: String?, maxLength: Int = 64): String {
        if (input.isNullOrBlank()) return ""
        return input.trim()
            .replace(Regex("[^a-zA-Z0-9_\\-]"), "_")
            .take(maxLength)
    }

/**
 * Keeps the last 10 digits when there are more, so "+91 98765 43210" (digits 919876543210) becomes
 * "9876543210". Shorter input is returned as is and fails the length checks.
 */
fun sanitizePhoneNumber(input: String?): String {
        val digits = input.orEmpty().filter { it.isDigit() }
        return if (digits.length >= 10) digits.takeLast(10) else digits
    }

fun isFakeOrDummyPhone(input: String?): Boolean {
        val ph = sanitizePhoneNumber(input)
        if (ph.length != 10) return true
        if (!ph.all { it.isDigit() }) return true
        if (ph in blockedFakePhones) return true
        // Catches any number made of one repeated digit, including ones not in the blocked set.
        if (ph.toSet().size <= 1) return true
        return false
    }

fun isValidPhoneNumber(input: String?): Boolean = !isFakeOrRepeatedDigitPhoneStrict(input)
    /**
     * Applies the same rules as isFakeOrDummyPhone; isValidPhoneNumber returns its negation.
     */
    private fun isFakeOrRepeatedDigitPhoneStrict(input: String?): Boolean {
        val ph = sanitizePhoneNumber(input)
        if (ph.length != 10) return true
        if (!ph.all { it.isDigit() }) return true
        if (ph in blockedFakePhones) return true
        return ph.toSet().size <= 1
    }

    // ---- Indian Settlement Account Verification (IFSC / UPI / Bank A/c No) ----
    fun sanitizeBankAccountNumber(input: String?): String {
        // Input longer than 18 digits is truncated rather than rejected, so the length check below
        // sees at most 18.
        val digits = input.orEmpty().filter { it.isDigit() }
        return digits.take(18)
    }

    fun isValidIndianBankAccount(accountNumber: String?): Boolean {
        val acc = sanitizeBankAccountNumber(accountNumber)
        // Requires 9 to 18 digits and at least two distinct digits, so "000000000" fails.
        return acc.length in 9..18 && acc.toSet().size >= 2
    }

    fun sanitizeIfscCode(input: String?): String {
        // Example: " sbin 0001234 " becomes "SBIN0001234" after trimming, uppercasing and dropping
        // the space.
        return input.orEmpty().trim().uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9]"), "")
            .take(11)
    }

    /**
     * Four letters, a literal '0' in fifth place, then six letters or digits: "SBIN0001234"
     * matches.
     */
    private val ifscRegex = Regex("^[A-Z]{4}0[A-Z0-9]{6}$")
    fun isValidIfscCode(ifsc: String?): Boolean {
        val clean = sanitizeIfscCode(ifsc)
        return ifscRegex.matches(clean)
    }

    /**
     * Handle allows letters, digits, '.', '_' and '-' (2 to 64 chars); the part after '@' allows
     * only letters and digits (2 to 32), so "name.1@okbank" matches but a dotted suffix does not.
     */
    private val upiRegex = Regex("^[a-zA-Z0-9._\\-]{2,64}@[a-zA-Z0-9]{2,32}$")
    fun isValidUpiId(upi: String?): Boolean {
        val clean = (upi ?: "").trim()
        return clean.isNotBlank() && upiRegex.matches(clean)
    }

/**
 * Signs a canonical "deviceId|ROLE|timestamp" string, e.g. "abc|RIDER|1000", so the same inputs
 * always yield the same 64-character lowercase hex HMAC.
 */
fun computeSyncIntegritySignature(deviceId: String, role: String, timestampEpochMs: Long): String {
        val normalizedDeviceId = deviceId.trim()
        val normalizedRole = role.trim().uppercase(Locale.ROOT)
        val canonicalPayload = buildString {
            append(normalizedDeviceId)
            append('|')
            append(normalizedRole)
            append('|')
            append(timestampEpochMs)
        }
        val internalKey = "SYNC_GUARD_SECRET_PLACEHOLDER"
        return computeHmacSha256Hex(canonicalPayload, internalKey.toByteArray(StandardCharsets.UTF_8))
    }

    fun sanitizeEmail(input: String?): String {
        if (input.isNullOrBlank()) return ""
        var cleaned = input
        cleaned = cleaned.replace(controlCharsRegex, "")
        cleaned = cleaned.replace(dangerousMarkupRegex, "")
        cleaned = cleaned.replace(Regex("[^a-zA-Z0-9@._+\\-]"), "").trim().lowercase(Locale.ROOT)
        return cleaned.take(120)
    }

    fun isValidEmail(input: String?): Boolean {
        val e = sanitizeEmail(input)
        // Checks run on the sanitized form, so spaces or markup in the raw input do not fail
        // validation by themselves.
        if (e.length < 5 || e.length > 120) return false
        if (!e.contains("@") || e.startsWith("@") || e.endsWith("@")) return false
        val domain = e.substringAfter("@")
        if (!domain.contains(".")) return false
        return true
    }

    /**
     * Returns the first failing check as IllegalArgumentException, in the order phone, address
     * lengths, equal addresses, then coordinates; a blank name defaults to "Customer" instead of
     * failing.
     */
    fun validateAndSanitizeOrderInputs(
        customerName: String,
        customerPhone: String,
        pickupAddress: String,
        dropAddress: String,
        pickupLat: Double,
        pickupLng: Double,
        dropLat: Double,
        dropLng: Double
    ): Result<SanitizedOrderFields> {
        val cleanName = sanitizeText(customerName, 80).ifBlank { "Customer" }
        val cleanPhone = sanitizePhoneNumber(customerPhone)
        // Example: "98765-43210" sanitizes to "9876543210", passes, and that digit string is what
        // the result stores.
        if (cleanPhone.length != 10 || isFakeOrDummyPhone(cleanPhone)) return Result.failure(IllegalArgumentException("Please enter a valid real 10-digit customer mobile number."))
        val cleanPickup = sanitizeText(pickupAddress, 300)
        val cleanDrop = sanitizeText(dropAddress, 300)

        if (cleanPickup.length < 3) return Result.failure(IllegalArgumentException("Pickup address must be at least 3 characters after sanitization."))
        if (cleanDrop.length < 3) return Result.failure(IllegalArgumentException("Drop address must be at least 3 characters after sanitization."))
        // Compared after sanitizing, so "MG Road" and "mg road" count as the same address.
        if (cleanPickup.equals(cleanDrop, ignoreCase = true)) return Result.failure(IllegalArgumentException("Pickup and Drop addresses must be different."))

                // Latitude must lie within −90..90 and longitude within −180..180, with inclusive
                // bounds.
                if (pickupLat.isNaN() || pickupLat !in -90.0..90.0) return Result.failure(IllegalArgumentException("Invalid pickup GPS coordinates."))
        if (pickupLng.isNaN() || pickupLng !in -180.0..180.0) return Result.failure(IllegalArgumentException("Invalid pickup GPS coordinates."))
        if (dropLat.isNaN() || dropLat !in -90.0..90.0) return Result.failure(IllegalArgumentException("Invalid drop GPS coordinates."))
        if (dropLng.isNaN() || dropLng !in -180.0..180.0) return Result.failure(IllegalArgumentException("Invalid drop GPS coordinates."))

return Result.success(
            SanitizedOrderFields(
                customerName = cleanName,
                customerPhone = cleanPhone,
                pickupAddress = cleanPickup,
                dropAddress = cleanDrop
            )
        )
    }

    // A random secret made once per install and kept in the app's private preferences, so it cannot be
    // worked out from the app; without a context the process's own copy is used.
    private val processSigningSecret: ByteArray by lazy { ByteArray(32).also { java.security.SecureRandom().nextBytes(it) } }

    @Synchronized
    private fun resolveDeviceSigningSecret(context: Context?): ByteArray {
        // Without a context the random per-process secret is used, so tokens signed that way stop
        // verifying after the process restarts.
        val prefs = context?.getSharedPreferences("qd_role_guard", Context.MODE_PRIVATE) ?: return processSigningSecret
        val stored = prefs.getString("signing_secret", null)
            ?: Base64.encodeToString(processSigningSecret, Base64.NO_WRAP).also { prefs.edit().putString("signing_secret", it).apply() }
        return Base64.decode(stored, Base64.NO_WRAP)
    }

    // Token format: qd_v1.<base64url payload>.<hex HMAC-SHA256 of the payload>
fun issueRoleSessionToken(
        context: Context?,
        role: String,
        name: String,
        phone: String,
        email: String,
        issuedAtEpochMs: Long = System.currentTimeMillis()
    ): String {
        // Only customer, rider or admin are accepted after trimming and lowercasing; anything else
        // makes require throw IllegalArgumentException.
        val normalizedRole = role.trim().lowercase(Locale.ROOT)
        require(normalizedRole in setOf("customer", "rider", "admin")) { "Invalid session role: $role" }

        val payloadJson = JSONObject().apply {
            put("v", 1)
            put("role", normalizedRole)
            // Identity fields pass through the same sanitizers that verifyRoleSessionToken applies
            // to expected values, so equal raw inputs compare equal later.
            put("name", sanitizeText(name, 80))
            put("phone", sanitizePhoneNumber(phone))
            put("email", sanitizeEmail(email))
            put("iat", issuedAtEpochMs)
            put("exp", issuedAtEpochMs + SESSION_TOKEN_TTL_MS)
        }.toString()

        // URL-safe Base64 and lowercase hex contain no '.', so the token always splits into
        // exactly three parts. The HMAC covers the Base64 text, letting verification check it
        // before decoding.
        val payloadB64 = Base64.encodeToString(payloadJson.toByteArray(StandardCharsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
        val signatureHex = computeHmacSha256Hex(payloadB64, resolveDeviceSigningSecret(context))
        return "qd_v1.$payloadB64.$signatureHex"
    }

fun verifyRoleSessionToken(
        context: Context?,
        token: String?,
        expectedRole: String,
        expectedName: String? = null,
        expectedPhone: String? = null,
        expectedEmail: String? = null,
        nowEpochMs: Long = System.currentTimeMillis()
    ): Boolean {
        // Runs checks cheapest first: prefix and shape, then signature, then decoded claims; any
        // failure returns false rather than throwing.
        if (token.isNullOrBlank() || !token.startsWith("qd_v1.")) return false

        val tokenParts = token.split('.')
        if (tokenParts.size != 3) return false

        val payloadB64 = tokenParts[1]
        val providedSig = tokenParts[2]
        val expectedSig = computeHmacSha256Hex(payloadB64, resolveDeviceSigningSecret(context))
        // MessageDigest.isEqual compares in time independent of where the strings first differ.
        if (!MessageDigest.isEqual(providedSig.toByteArray(StandardCharsets.UTF_8), expectedSig.toByteArray(StandardCharsets.UTF_8))) {
            recordSecurityEvent(
                "TOKEN_TAMPER_DETECTED",
                expectedRole,
                false,
                "HMAC signature mismatch on session token",
                nowEpochMs
            )
            return false
        }

        // Any decoding or JSON parse exception becomes false through getOrDefault.
        return runCatching {
            val payloadJsonText = String(Base64.decode(payloadB64, Base64.URL_SAFE or Base64.NO_WRAP), StandardCharsets.UTF_8)
            val payload = JSONObject(payloadJsonText)

            val tokenRole = payload.optString("role", "").lowercase(Locale.ROOT)
            // A missing exp reads as 0 and so always counts as expired.
            val expEpoch = payload.optLong("exp", 0L)

            if (tokenRole != expectedRole.trim().lowercase(Locale.ROOT)) {
                recordSecurityEvent(
                    "ROLE_ESCALATION_BLOCKED",
                    expectedRole,
                    false,
                    "Token role '${tokenRole}' != expected '${expectedRole}'",
                    nowEpochMs
                )
                return@runCatching false
            }
            if (expEpoch <= nowEpochMs) return@runCatching false

            // Each identity check runs only when its expected value is non-blank, and compares
            // against the sanitized form, so "98765 43210" matches a stored "9876543210".
            if (!expectedName.isNullOrBlank() && payload.optString("name") != sanitizeText(expectedName, 80)) {
                return@runCatching false
            }
            if (!expectedPhone.isNullOrBlank() && payload.optString("phone") != sanitizePhoneNumber(expectedPhone)) {
                return@runCatching false
            }
if (!expectedEmail.isNullOrBlank() && payload.optString("email") != sanitizeEmail(expectedEmail)) {
                return@runCatching false
            }

            true
        }.getOrDefault(false)
    }

    /**
     * Returns 64 lowercase hex characters; %02x formats each signed byte as two unsigned hex
     * digits, so −1 becomes "ff".
     */
    private fun computeHmacSha256Hex(data: String, secretKey: ByteArray): String {
        val mac = Mac.getInstance(HMAC_ALGO)
        mac.init(SecretKeySpec(secretKey, HMAC_ALGO))
        val rawHmac = mac.doFinal(data.toByteArray(StandardCharsets.UTF_8))
        return rawHmac.joinToString("") { "%02x".format(it) }
    }

    /**
     * Used only for order fingerprints; produces the same 64-character lowercase hex format as the
     * HMAC helper.
     */
    private fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * A const val is inlined where it is used, so declaring it after its uses is fine.
     */
    private const val HMAC_ALGO = "HmacSHA256"
}
