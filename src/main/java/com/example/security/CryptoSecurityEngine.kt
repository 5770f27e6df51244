package com.example.security

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Cryptographic helpers for OTPs, request signing, fare seals, session tokens and
 * payment-gateway signatures.
 *
 * Protections implemented:
 *  1. CSPRNG OTP generation                      ([generateSecureOtp])
 *  2. HMAC-SHA256 request signing + nonce replay protection
 *                                                ([signRequest] / [verifyRequestSignature])
 *  3. HMAC-SHA256 order/fare integrity seal      ([computeOrderFareSeal] / [verifyOrderFareSeal])
 *  4. Signed session tokens                      ([issueSessionToken] / [verifySessionToken])
 *  5. Payment-gateway signature verification     ([computePaymentGatewaySignature] / [verifyPaymentGatewaySignature])
 *
 * All MACs use HMAC-SHA256 and are compared in constant time.
 */
object CryptoSecurityEngine {

    // A request older (or newer) than this window is rejected — stops replay attacks.
    private const val REPLAY_WINDOW_MS = 5L * 60L * 1000L

    private const val HMAC_ALGO = "HmacSHA256"

    private val secureRandom = SecureRandom()

    // The signing secret is created lazily, once per process, and kept in memory only.
    // If QD_SERVER_HMAC_SECRET is set (and not the placeholder value) it is hashed
    // (SHA-256) to a 32-byte key, so a short secret still yields a full-size HMAC key.
    private val runtimeSigningSecret: ByteArray by lazy {
        val envSecret = System.getenv("QD_SERVER_HMAC_SECRET")?.trim().orEmpty()
        if (envSecret.isNotEmpty() && envSecret != "CONFIGURE_IN_AI_STUDIO_SECRETS") {
            // Operator-provided secret → derive a uniform 32-byte key from it.
            MessageDigest.getInstance("SHA-256")
                .digest(envSecret.toByteArray(StandardCharsets.UTF_8))
        } else {
            // No operator secret → fresh random 32-byte key for this process lifetime.
            ByteArray(32).also { secureRandom.nextBytes(it) }
        }
    }

    /** In-memory nonce cache so any nonce is honoured only once within the replay window. */
    private val consumedNonces = ConcurrentHashMap<String, Long>()

    /** Generates a cryptographically secure [digits]-digit OTP using [secureRandom]. */
    fun generateSecureOtp(digits: Int = 6): String {
        // For digits = 6, max = 1,000,000 and min = 100,000, so the OTP lies in 100000..999999 and
        // never starts with zero; for any digits of at least 1 the string has exactly that many
        // characters.
        val max = 10.0.pow(digits).toInt()
        val min = max / 10
        val number = secureRandom.nextInt(max - min) + min
        return number.toString()
    }

    /**
     * Signs an outbound request. The returned headers let the receiver check both the
     * **integrity** (signature) and **freshness** (timestamp + single-use nonce) of the request.
     */
    fun signRequest(method: String, path: String, body: String): SignedRequestHeaders {
        val timestamp = System.currentTimeMillis().toString()
        val nonce = UUID.randomUUID().toString()
        // Fields are joined with '|' in a fixed order. The verifier rebuilds the same string, so
        // changing the order, separator or method casing breaks every signature. The body enters
        // as a 64-character hash whatever its size.
        val canonical = "${method.uppercase(Locale.US)}|$path|$timestamp|$nonce|${sha256Hex(body)}"
        val signature = hmacSha256Hex(canonical)
        return SignedRequestHeaders(timestamp, nonce, signature)
    }

    /**
     * Verifies a signed inbound request. Returns true only when the timestamp is inside the
     * replay window, the nonce has not been seen before, and the signature matches.
     */
    fun verifyRequestSignature(
        method: String,
        path: String,
        body: String,
        timestampHeader: String,
        nonceHeader: String,
        signatureHeader: String
    ): Boolean {
        // A non-numeric timestamp is rejected before any nonce is stored.
        val requestTime = timestampHeader.toLongOrNull() ?: return false
        val now = System.currentTimeMillis()
        // abs() accepts skew in both directions, so a timestamp up to five minutes in the future
        // also passes.
        if (abs(now - requestTime) > REPLAY_WINDOW_MS) return false

        // The raw header text is signed rather than requestTime, so "0123" and "123" give
        // different canonical strings.
        val canonical =
            "${method.uppercase(Locale.US)}|$path|$timestampHeader|$nonceHeader|${sha256Hex(body)}"
        val expected = hmacSha256Hex(canonical)
        // A signature of a different length simply compares unequal.
        if (!MessageDigest.isEqual(
                expected.toByteArray(StandardCharsets.UTF_8),
                signatureHeader.toByteArray(StandardCharsets.UTF_8)
            )
        ) return false

        // Prune expired nonces opportunistically and reject any nonce we have already consumed.
        consumedNonces.entries.removeIf { now - it.value > REPLAY_WINDOW_MS }
        // putIfAbsent is atomic, so of two concurrent requests carrying the same nonce only one
        // gets past here.
        if (consumedNonces.putIfAbsent(nonceHeader, requestTime) != null) return false
        return true
    }

    /**
     * HMAC seal over an order's fare breakdown. Persisting this seal lets any later
     * tampering with the distance / fares be detected by [verifyOrderFareSeal].
     */
    fun computeOrderFareSeal(
        orderId: String,
        distanceKm: Double,
        totalCustomerPrice: Double,
        platformCommission: Double,
        riderEarnings: Double
    ): String {
        // Monetary amounts are sealed in integer paise (2 dp) and distance in integer
        // metres (3 dp) so the canonical string does not depend on Double formatting.
        val distanceMilli = (distanceKm * 1000.0).roundToLong()
        // Example: 249.5 becomes 24950 paise and 12.3456 km becomes 12346 m. Amounts differing by
        // less than half a paisa therefore share a seal.
        val totalPaise = (totalCustomerPrice * 100.0).roundToLong()
        val commissionPaise = (platformCommission * 100.0).roundToLong()
        val riderPaise = (riderEarnings * 100.0).roundToLong()
        val canonical =
            "SEAL|$orderId|$distanceMilli|$totalPaise|$commissionPaise|$riderPaise"
        return hmacSha256Hex(canonical)
    }

    /** Verifies a previously computed order-fare seal in constant time. */
    fun verifyOrderFareSeal(
        orderId: String,
        distanceKm: Double,
        totalCustomerPrice: Double,
        platformCommission: Double,
        riderEarnings: Double,
        providedSeal: String
    ): Boolean {
        // The seal is recomputed from the supplied values, so any field that differs after
        // rounding fails verification.
        val expected = computeOrderFareSeal(
            orderId, distanceKm, totalCustomerPrice, platformCommission, riderEarnings
        )
        return MessageDigest.isEqual(
            expected.toByteArray(StandardCharsets.UTF_8),
            providedSeal.toByteArray(StandardCharsets.UTF_8)
        )
    }

    /**
     * Issues a signed session token of the form `subject:ROLE:expiry:nonce.signature`,
     * so the caller and their [role] can later be authenticated.
     */
    fun issueSessionToken(
        subject: String,
        role: String = "CUSTOMER",
        ttlMs: Long = 60L * 60L * 1000L
    ): String {
        val expiry = System.currentTimeMillis() + ttlMs
        // Eight characters of a random UUID keep two tokens for the same subject issued in the
        // same millisecond distinct.
        val nonce = UUID.randomUUID().toString().take(8)
        val payload = "$subject:${role.uppercase(Locale.US)}:$expiry:$nonce"
        val signature = hmacSha256Hex(payload)
        return "$payload.$signature"
    }

    /** Verifies a session token's signature and expiry. Returns true only for intact tokens. */
    fun verifySessionToken(token: String?): Boolean {
        if (token.isNullOrBlank()) return false
        // The hex signature never contains '.', so the last dot splits it off. A result of 0 or
        // less means there is no dot or the payload is empty.
        val lastDot = token.lastIndexOf('.')
        if (lastDot <= 0) return false
        val payload = token.substring(0, lastDot)
        val signature = token.substring(lastDot + 1)
        // The signature is checked before parsing, so the fields below are only read from an
        // intact payload.
        if (!MessageDigest.isEqual(
                hmacSha256Hex(payload).toByteArray(StandardCharsets.UTF_8),
                signature.toByteArray(StandardCharsets.UTF_8)
            )
        ) return false
        val parts = payload.split(":")
        if (parts.size < 4) return false
        val expiry = parts[2].toLongOrNull() ?: return false
        // Expiry is epoch milliseconds and is inclusive.
        return System.currentTimeMillis() <= expiry
    }

    /** Extracts the role segment from a verified session token, or null if invalid. */
    fun extractTokenRole(token: String?): String? {
        if (!verifySessionToken(token)) return null
        // verifySessionToken returns false for null, so token is non-null here.
        val payload = token!!.substringBeforeLast('.')
        return payload.split(":").getOrNull(1)
    }

    /** Returns true when the token is valid AND carries the required role (case-insensitive). */
    fun verifyRoleToken(token: String?, requiredRole: String): Boolean =
        extractTokenRole(token)?.equals(requiredRole, ignoreCase = true) == true

    /**
     * Computes the HMAC signature of a payment-gateway confirmation over the gateway order id,
     * payment id, amount and upper-cased status.
     */
    fun computePaymentGatewaySignature(
        gatewayOrderId: String,
        gatewayPaymentId: String,
        amountPaise: Long,
        status: String = "SUCCESS"
    ): String {
        // Status is upper-cased on both sides, so "success" and "SUCCESS" verify alike. The amount
        // is signed as integer paise.
        val canonical =
            "GATEWAY_SIG|$gatewayOrderId|$gatewayPaymentId|$amountPaise|${status.uppercase(Locale.US)}"
        return hmacSha256Hex(canonical)
    }

    /** Verifies a gateway confirmation signature in constant time. */
    fun verifyPaymentGatewaySignature(
        gatewayOrderId: String,
        gatewayPaymentId: String,
        amountPaise: Long,
        status: String = "SUCCESS",
        providedSignature: String
    ): Boolean {
        if (providedSignature.isBlank()) return false
        val expected = computePaymentGatewaySignature(
            gatewayOrderId, gatewayPaymentId, amountPaise, status
        )
        return MessageDigest.isEqual(
            expected.toByteArray(StandardCharsets.UTF_8),
            providedSignature.toByteArray(StandardCharsets.UTF_8)
        )
    }

    /** A plain SHA-256 hex digest, used to canonicalise a request body before signing. */
    fun sha256Hex(input: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(StandardCharsets.UTF_8))
        // Two lowercase hex characters per byte give 64 characters for SHA-256.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun hmacSha256Hex(data: String): String {
        // A new Mac per call, because the object is shared across threads and Mac instances hold
        // state.
        val mac = Mac.getInstance(HMAC_ALGO)
        // The first call creates the secret. Without the environment secret, every token, seal and
        // signature issued before a restart stops verifying.
        mac.init(SecretKeySpec(runtimeSigningSecret, HMAC_ALGO))
        val raw = mac.doFinal(data.toByteArray(StandardCharsets.UTF_8))
        return raw.joinToString("") { "%02x".format(it) }
    }

    /** Timestamp, nonce and signature produced by [signRequest]. */
    data class SignedRequestHeaders(
        val timestamp: String,
        val nonce: String,
        val signature: String
    )
}
