/*
 * Serves the three authentication calls from an in-process sandbox instead of a network backend.
 * Each call first passes its fields through ApplicationFirewallEngine, then validates input and
 * compares SHA-256 hashes held in process-wide concurrent maps or volatile fields. sendOtp stores
 * a hashed challenge per trimmed mobile number, and a later verifyOtp for the same number consumes
 * it, so sendOtp must come first and a new send replaces the earlier challenge. Admin login
 * compares hashes resolved from environment variables, falling back to values set by
 * configureSandboxAdminVerifierForTesting, and counts failures per lowercased email. Callers reach
 * all of this only through the api property.
 */
package com.example.data.network

import com.example.data.model.CustomerProfile
import com.example.security.ApplicationFirewallEngine
import com.example.security.CryptoSecurityEngine
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * API client for Quick Delivery.
 * Requests are served by a thread-safe embedded sandbox backend that runs firewall inspection,
 * keeps only SHA-256 hashes of OTPs and admin credentials, and issues session tokens.
 */
object QuickDeliveryApiClient {

    /**
     * Keyed by trimmed mobile number. An entry is removed on success, on expiry noticed during
     * verify, or once attempts run out; otherwise it stays until the next sendOtp for that number
     * overwrites it.
     */
    private val activeOtpChallenges = ConcurrentHashMap<String, OtpChallengeRecord>()
    /**
     * Counts failed admin logins per trimmed, lowercased email. A success below 5 removes the
     * count, but at 5 the email is refused before any credential check, so only
     * configureSandboxAdminVerifierForTesting clears it from then on.
     */
    private val adminBruteForceAttempts = ConcurrentHashMap<String, Int>()
    /**
     * Volatile so a hash written by the test configurator on one thread is seen by requests
     * handled on another; null means no fallback is configured.
     */
    @Volatile
    private var sandboxAdminPinHash: String? = null
    @Volatile
    private var sandboxAdminKeyHash: String? = null

    /**
     * Stores only hashes of the trimmed inputs, so " 1234 " and "1234" give the same verifier, and
     * resets every admin lockout; environment values still take precedence when present.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun configureSandboxAdminVerifierForTesting(pinPlaintext: String, keyPlaintext: String) {
        sandboxAdminPinHash = CryptoSecurityEngine.sha256Hex(pinPlaintext.trim())
        sandboxAdminKeyHash = CryptoSecurityEngine.sha256Hex(keyPlaintext.trim())
        adminBruteForceAttempts.clear()
    }

    /**
     * An environment PIN wins when it is non-blank and not the placeholder value; it is trimmed
     * and hashed on each call, otherwise the sandbox hash is returned, which may be null.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun resolveExpectedAdminPinHash(): String? {
        val plainPin = System.getenv("QD_ADMIN_PIN")?.takeIf { it.isNotBlank() && it != "CONFIGURE_IN_AI_STUDIO_SECRETS" }
        if (plainPin != null) {
            return CryptoSecurityEngine.sha256Hex(plainPin.trim())
        }
        return sandboxAdminPinHash
    }

    /**
     * Same precedence as the PIN resolver, applied to the master key variable.
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun resolveExpectedAdminKeyHash(): String? {
        val plainKey = System.getenv("QD_ADMIN_MASTER_KEY")?.takeIf { it.isNotBlank() && it != "CONFIGURE_IN_AI_STUDIO_SECRETS" }
        if (plainKey != null) {
            return CryptoSecurityEngine.sha256Hex(plainKey.trim())
        }
        return sandboxAdminKeyHash
    }

    /**
     * Holds only hashes and an absolute expiry time; remainingAttempts is mutable and is
     * decremented in place by verifyOtp.
     */
    private data class OtpChallengeRecord(
        val otpHash: String,
        val emailOtpHash: String,
        val expiresAtMs: Long,
        var remainingAttempts: Int = 5
    )

    /**
     * Rejections are returned as retrofit error responses with a JSON body of success and message
     * rather than thrown, so callers inspect the status code; a missing SHA-256 algorithm is
     * declared as thrown.
     */
    private val embeddedApiService = object : QuickDeliveryApiService {
        @Throws(NoSuchAlgorithmException::class)
        override suspend fun sendOtp(request: SendOtpRequest): Response<SendOtpResponse> {
            val fwCheck = ApplicationFirewallEngine.inspectRequest(
                endpoint = "/api/v1/auth/otp/send",
                payloadFields = listOf(request.mobileNumber, request.role),
                clientIp = request.clientIp,
                userAgent = request.userAgent
            )
            // The firewall runs before any other check, so a blocked request gets 403 even when it
            // also lacks terms acceptance or has a bad number; its reason becomes the message, or
            // a default text when the reason is null.
            if (!fwCheck.allowed) {
                return Response.error(403, "{\"success\":false,\"message\":\"${fwCheck.reason ?: "Blocked by Application Firewall"}\"}".toResponseBody("application/json".toMediaType()))
            }

            if (!request.termsAccepted) {
                return Response.error(400, "{\"success\":false,\"message\":\"Terms & Conditions must be accepted before signup or requesting OTP.\"}".toResponseBody("application/json".toMediaType()))
            }

            val mobile = request.mobileNumber.trim()
            // Accepts exactly ten digits starting with 6 to 9 after trimming: "9876543210" passes,
            // while "5876543210", "+919876543210" or a nine-digit value gets 400.
            if (!mobile.matches(Regex("^[6-9]\\d{9}$"))) {
                return Response.error(400, "{\"success\":false,\"message\":\"Invalid 10-digit Indian mobile number\"}".toResponseBody("application/json".toMediaType()))
            }

            // Two separate six-digit codes are drawn, one for the phone and one for email, and
            // only their hashes are kept server-side.
            val plainOtp = CryptoSecurityEngine.generateSecureOtp(6)
            val plainEmailOtp = CryptoSecurityEngine.generateSecureOtp(6)
            
            // Store hashed in memory
            activeOtpChallenges[mobile] = OtpChallengeRecord(
                otpHash = CryptoSecurityEngine.sha256Hex(plainOtp),
                emailOtpHash = CryptoSecurityEngine.sha256Hex(plainEmailOtp),
                expiresAtMs = System.currentTimeMillis() + 5 * 60 * 1000L,
                remainingAttempts = 5
            )

            // expiresInSeconds 300 matches the stored window of 5 * 60 * 1000 ms added to the
            // current time.
            val response = SendOtpResponse(
                success = true,
                message = "6-digit OTP sent to +91-${mobile}",
                expiresInSeconds = 300,
                resendCooldownSeconds = 30,
                // Plain OTPs are returned so the sandbox can be used without a real SMS/e-mail channel
                sandboxOtp = plainOtp,
                sandboxEmailOtp = plainEmailOtp
            )
            return Response.success(response)
        }

        @Throws(NoSuchAlgorithmException::class)
        override suspend fun verifyOtp(request: VerifyOtpRequest): Response<VerifyOtpResponse> {
            val fwCheck = ApplicationFirewallEngine.inspectRequest(
                endpoint = "/api/v1/auth/otp/verify",
                payloadFields = listOf(request.mobileNumber, request.otp, request.name, request.email),
                clientIp = request.clientIp,
                userAgent = request.userAgent
            )
            if (!fwCheck.allowed) {
                return Response.error(403, "{\"success\":false,\"message\":\"${fwCheck.reason ?: "Blocked by Application Firewall"}\"}".toResponseBody("application/json".toMediaType()))
            }

            if (!request.termsAccepted) {
                return Response.error(400, "{\"success\":false,\"message\":\"Terms & Conditions must be accepted to complete signup.\"}".toResponseBody("application/json".toMediaType()))
            }

            // The admin role is refused before any challenge lookup, so an admin request never
            // consumes a challenge or spends an attempt.
            if (request.role.trim().equals("ADMIN", ignoreCase = true)) {
                return Response.error(403, "{\"success\":false,\"message\":\"Admin sessions are only issued through admin login\"}".toResponseBody("application/json".toMediaType()))
            }

            val mobile = request.mobileNumber.trim()
            // A missing entry means no send for this trimmed number, or one already removed by
            // success, expiry or lockout.
            val challenge = activeOtpChallenges[mobile]
                ?: return Response.error(401, "{\"success\":false,\"message\":\"No active OTP challenge found or OTP expired\"}".toResponseBody("application/json".toMediaType()))

            // Expiry is checked lazily here; the expired challenge is deleted so a later call
            // reports it as absent.
            if (System.currentTimeMillis() > challenge.expiresAtMs) {
                activeOtpChallenges.remove(mobile)
                return Response.error(401, "{\"success\":false,\"message\":\"OTP has expired. Please request a new OTP.\"}".toResponseBody("application/json".toMediaType()))
            }

            // A challenge created with 5 attempts allows five wrong codes, answered 401 with
            // counts 4 down to 0; the sixth call lands here, gets 429 and deletes the challenge,
            // even if that code is right.
            if (challenge.remainingAttempts <= 0) {
                activeOtpChallenges.remove(mobile)
                return Response.error(429, "{\"success\":false,\"message\":\"Maximum OTP verification attempts exceeded.\"}".toResponseBody("application/json".toMediaType()))
            }

            // Only the submitted code is trimmed before hashing, so leading or trailing spaces do
            // not cause a mismatch against the stored digest.
            val submittedHash = CryptoSecurityEngine.sha256Hex(request.otp.trim())
            if (submittedHash != challenge.otpHash) {
                challenge.remainingAttempts -= 1
                return Response.error(401, "{\"success\":false,\"message\":\"Incorrect OTP. ${challenge.remainingAttempts} attempts remaining.\"}".toResponseBody("application/json".toMediaType()))
            }

            // Match successful! Clean up and generate token
            activeOtpChallenges.remove(mobile)
            // The challenge is removed before the token is issued, so the same code cannot be
            // verified twice; the role passed is the request's own, already known not to be ADMIN.
            val token = CryptoSecurityEngine.issueSessionToken(mobile, request.role)
            
            // customerId uses the last four digits, e.g. 9876543210 gives CUST-3210, so numbers
            // sharing those digits get the same id; a blank name or email falls back to a default.
            val profile = CustomerProfile(
                customerId = "CUST-${mobile.takeLast(4)}",
                name = request.name.ifBlank { "Customer +91-${mobile}" },
                mobileNumber = mobile,
                email = request.email.ifBlank { "customer@shop.example" }
            )

            return Response.success(
                VerifyOtpResponse(
                    success = true,
                    message = "Authentication successful",
                    token = token,
                    customer = profile
                )
            )
        }

        @Throws(NoSuchAlgorithmException::class)
        override suspend fun adminLogin(request: AdminLoginRequest): Response<AdminLoginResponse> {
            val fwCheck = ApplicationFirewallEngine.inspectRequest(
                endpoint = "/api/v1/admin/login",
                payloadFields = listOf(request.email, request.pin, request.masterKey),
                clientIp = request.clientIp,
                userAgent = request.userAgent
            )
            if (!fwCheck.allowed) {
                return Response.error(403, "{\"success\":false,\"message\":\"${fwCheck.reason ?: "Blocked by Application Firewall"}\"}".toResponseBody("application/json".toMediaType()))
            }

            // Lockout counting keys on the normalized email, so "Admin@X " and "admin@x" share one
            // counter.
            val email = request.email.trim().lowercase()
            val attempts = adminBruteForceAttempts.getOrDefault(email, 0)
            // The lock check comes before credential resolution, so a locked email gets 429 even
            // with correct credentials and even when none are configured.
            if (attempts >= 5) {
                return Response.error(429, "{\"success\":false,\"message\":\"Admin login locked due to repeated failed attempts\"}".toResponseBody("application/json".toMediaType()))
            }

            val expectedPinHash = resolveExpectedAdminPinHash()
            val expectedKeyHash = resolveExpectedAdminKeyHash()

            // Returns 503 when either hash is unavailable; this does not count as a failed
            // attempt.
            if (expectedPinHash == null || expectedKeyHash == null) {
                return Response.error(503, "{\"success\":false,\"message\":\"Admin credentials not configured in AI Studio Secrets (QUICK_DELIVERY_ADMIN_PIN / QUICK_DELIVERY_ADMIN_SECRET)\"}".toResponseBody("application/json".toMediaType()))
            }

            val configuredAdminEmail = "admin-contact@mail.example".ifBlank { "admin@shop.example" }

            // All three comparisons are computed before deciding, all must match, and the response
            // does not reveal which part failed.
            val matchEmail = email == configuredAdminEmail.lowercase()
            val matchPinHash = CryptoSecurityEngine.sha256Hex(request.pin.trim()) == expectedPinHash
            val matchKeyHash = CryptoSecurityEngine.sha256Hex(request.masterKey.trim()) == expectedKeyHash

            if (matchEmail && matchPinHash && matchKeyHash) {
                adminBruteForceAttempts.remove(email)
                val adminToken = CryptoSecurityEngine.issueSessionToken(email, "ADMIN")
                return Response.success(AdminLoginResponse(true, "Admin authenticated", adminToken))
            }

            // Increments from the value read at the start; e.g. the fifth failure stores 5, and
            // the next request is refused at the lock check.
            adminBruteForceAttempts[email] = attempts + 1
            return Response.error(403, "{\"success\":false,\"message\":\"Invalid Admin credentials\"}".toResponseBody("application/json".toMediaType()))
        }
    }

    /**
     * Checks whether the configured base URL points to a non-local backend host.
     */
    fun isRemoteBackendConfigured(): Boolean {
        val base = "[http://10.0.2.2:8080/](http://10.0.2.2:8080/)".trim()
        return base.isNotEmpty() && !base.contains("10.0.2.2") && !base.contains("127.0.0.1") && !base.contains("localhost")
    }

    /**
     * Returns the embedded sandbox API service.
     */
    val api: QuickDeliveryApiService
        get() = embeddedApiService
}
