/*
 * Keeps rider registration records in a StateFlow map keyed by a normalized phone or email key,
 * and mirrors the map to one JSON array string in SharedPreferences. Each method that changes the
 * map first calls ensureLoaded so the stored array is read once. It then swaps in a new map under
 * the shared lock and rewrites the whole array through persist. Records move from signup
 * (NEEDS_KYC) to document submission (PENDING_APPROVAL) and then to admin approval or rejection.
 * Approval, re-login and bank-detail saves also push a RiderProfile into SharedOrderRepository,
 * and server data is reconciled per key in mergeFromServerJsonArray.
 */
package com.example.data.cloud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.example.data.delivery.AutomatedFairRiderAssignmentEngine
import com.example.data.model.RiderProfile
import com.example.data.model.RiderShiftStatus
import com.example.data.model.RiderVerificationStatus
import com.example.data.model.RiderWorkMode
import com.example.data.model.VehicleType
import com.example.data.repository.SharedOrderRepository
import com.example.security.QuickDeliverySecurityGuard
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray

/**
 * Stores rider signups and KYC document submissions awaiting admin approval.
 */
object RiderRegistrationApprovalManager {

    /**
     * SharedPreferences file that holds only the serialized registrations.
     */
    private const val PREFS_NAME = "quick_delivery_rider_kyc_approval_prefs"
    /**
     * The value is a single JSON array holding one toJson object per record, and it is rewritten
     * whole on every persist.
     */
    private const val KEY_REGISTRATIONS_JSON = "registrations_json_v1"

    /**
     * Guards the loaded flag and every read-modify-write of the map. Nested entry from
     * getRecordForIdentity inside a held lock works because JVM monitors are reentrant.
     */
    private val lock = Any()
    /**
     * Set to true before the read is attempted, so a read that throws is swallowed and not
     * retried; the map then stays as it was, empty on first load.
     */
    private var loaded = false

    /**
     * Always replaced with a new map and never mutated in place, so StateFlow collectors see each
     * change as a new value.
     */
    private val _registrationsByKey = MutableStateFlow<Map<String, RiderRegistrationRecord>>(emptyMap())
    val registrationsByKey: StateFlow<Map<String, RiderRegistrationRecord>> = _registrationsByKey.asStateFlow()

    fun buildRiderKey(phone: String?, email: String?): String {
        val phone10 = phone.orEmpty().filter { it.isDigit() }.takeLast(10)
        if (phone10.length == 10) return "phone_$phone10"
        val mail = email.orEmpty().trim().lowercase(Locale.ROOT)
        if (mail.isNotBlank()) return "email_$mail"
        return ""
    }

    fun ensureLoaded(context: Context) {
        synchronized(lock) {
            if (loaded) return
            loaded = true
            // Malformed JSON is swallowed here; entries that are not objects, or that fromJson
            // rejects, are skipped one by one.
            runCatching {
                val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                prefs.getString(KEY_REGISTRATIONS_JSON, null)?.let { raw ->
                    val arr = JSONArray(raw)
                    val map = mutableMapOf<String, RiderRegistrationRecord>()
                    for (i in 0 until arr.length()) {
                        val obj = arr.optJSONObject(i) ?: continue
                        // When two stored entries share a riderKey, the later one in the array
                        // overwrites the earlier.
                        RiderRegistrationRecord.fromJson(obj)?.let { map[it.riderKey] = it }
                    }
                    // Assigned only when a stored string exists, so a first run leaves the empty
                    // map in place.
                    _registrationsByKey.value = map
                }
            }
        }
    }

    /**
     * Callers hold the lock while calling this, so the snapshot it writes matches the map they
     * just set. apply() writes asynchronously and any failure is ignored.
     */
    private fun persist(context: Context) {
        runCatching {
            val arr = JSONArray()
            _registrationsByKey.value.values.forEach { arr.put(it.toJson()) }
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_REGISTRATIONS_JSON, arr.toString())
                .apply()
        }
    }

    /**
     * Scales so the longer side is at most maxDimPx and never upscales. For 1040x780 the scale is
     * min(0.25, 0.333, 1) = 0.25, giving 260x195; a 200x150 image keeps scale 1 and is compressed
     * as is. Returns an empty string for null input or any failure, and callers read that as "no
     * new image".
     */
    fun compressBitmapToBase64(
        bitmap: Bitmap?,
        maxDimPx: Int = 260,
        quality: Int = 52
    ): String {
        if (bitmap == null) return ""
        return runCatching {
            val w = bitmap.width.coerceAtLeast(1)
            val h = bitmap.height.coerceAtLeast(1)
            val scale = minOf(
                maxDimPx.toFloat() / w,
                maxDimPx.toFloat() / h,
                1f
            )
            // Scales at or above 0.99 skip the resize and compress the original bitmap directly.
            val scaled = if (scale < 0.99f) {
                Bitmap.createScaledBitmap(
                    bitmap,
                    (w * scale).toInt().coerceAtLeast(1),
                    (h * scale).toInt().coerceAtLeast(1),
                    true
                )
            } else {
                bitmap
            }
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            // NO_WRAP yields a single-line string, which is stored inside the JSON record.
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }.getOrDefault("")
    }

    /**
     * Returns null for blank input or a decode error; decodeByteArray also returns null when the
     * bytes are not an image. DEFAULT decoding accepts the NO_WRAP output made above.
     */
    fun decodeBase64ToBitmap(encoded: String?): Bitmap? {
        if (encoded.isNullOrBlank()) return null
        return runCatching {
            val bytes = Base64.decode(encoded, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        }.getOrNull()
    }

    fun getRecordForIdentity(context: Context, phone: String?, email: String?): RiderRegistrationRecord? {
        ensureLoaded(context)
        // Phone and email keys are built separately so that either one can find the record, even
        // when the record is stored under the other.
        val key = buildRiderKey(phone, null)
        val mailKey = buildRiderKey(null, email)
        val map = _registrationsByKey.value
        // Direct key lookups come first. The fallback scan normalizes each stored phone and email
        // the same way buildRiderKey does, so a record keyed by phone is still found by its
        // matching email.
        return map[key] ?: map[mailKey] ?: map.values.firstOrNull { rec ->
            (key.isNotBlank() && rec.phone.filter { it.isDigit() }.takeLast(10) == key.removePrefix("phone_")) ||
                (mailKey.isNotBlank() && rec.email.trim().lowercase(Locale.ROOT) == mailKey.removePrefix("email_"))
        }
    }

    fun onRiderNewSignUp(
        context: Context,
        name: String,
        phone: String,
        email: String
    ): RiderRegistrationRecord {
        ensureLoaded(context)
        // With neither a usable phone nor an email, the key is "phone_" plus the current millis,
        // so every such call creates a separate record.
        val key = buildRiderKey(phone, email).ifBlank { "phone_${System.currentTimeMillis()}" }
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val existing = _registrationsByKey.value[key]
            // A pending or approved record is returned untouched. A rider in NEEDS_KYC or REJECTED
            // is reset to NEEDS_KYC, and only riderId and the bank fields are carried over from
            // the old record.
            if (existing != null &&
                (existing.approvalStatus == RiderApprovalWorkflowStatus.PENDING_APPROVAL ||
                    existing.approvalStatus == RiderApprovalWorkflowStatus.APPROVED)
            ) {
                return existing
            }
            // The id suffix is the key's last four digits: "phone_9876543210" gives
            // "RIDER-KYC-3210". A digit-free email key uses now % 10000, so 1700000012345 gives
            // "2345".
            val suffix = key.filter { it.isDigit() }.takeLast(4).ifBlank { (now % 10_000).toString() }
            val riderId = existing?.riderId ?: "RIDER-KYC-$suffix"
            val record = RiderRegistrationRecord(
                riderKey = key,
                riderId = riderId,
                name = name.trim(),
                phone = phone.filter { it.isDigit() }.takeLast(10),
                email = email.trim().lowercase(Locale.ROOT),
                approvalStatus = RiderApprovalWorkflowStatus.NEEDS_KYC,
                updatedAtEpochMs = now,
                bankAccountHolderName = existing?.bankAccountHolderName.orEmpty(),
                bankName = existing?.bankName.orEmpty(),
                bankAccountNumber = existing?.bankAccountNumber.orEmpty(),
                bankIfscCode = existing?.bankIfscCode.orEmpty(),
                bankUpiId = existing?.bankUpiId.orEmpty(),
                bankDetailsUpdatedAtEpochMs = existing?.bankDetailsUpdatedAtEpochMs ?: 0L
            )
            _registrationsByKey.value = _registrationsByKey.value + (key to record)
            persist(context)
            return record
        }
    }

    /**
     * Every submission sets PENDING_APPROVAL whatever the prior status was. It clears the
     * rejection reason and rejected fields and resets approvedAt and the re-login flag, while
     * riderId and bank fields survive.
     */
    fun submitRiderKycDocuments(
        context: Context,
        name: String,
        phone: String,
        email: String,
        vehicleType: VehicleType,
        vehicleNumber: String,
        aadhaarNumber: String,
        panNumber: String,
        drivingLicenseNumber: String,
        aadhaarBitmap: Bitmap?,
        panBitmap: Bitmap?,
        dlBitmap: Bitmap?,
        rcBitmap: Bitmap?,
        selfieBitmap: Bitmap?,
        autoKycVerified: Boolean = true,
        autoVerificationReport: String = "All 5 KYC documents verified clear.",
        clarityScoresSummary: String = ""
    ): RiderRegistrationRecord {
        ensureLoaded(context)
        val key = buildRiderKey(phone, email).ifBlank { "phone_${System.currentTimeMillis()}" }
        val now = System.currentTimeMillis()
        // US locale keeps month names in English; the time is formatted in the device's default
        // time zone.
        val dateLabel = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date(now))
        synchronized(lock) {
            val existing = _registrationsByKey.value[key]
            val suffix = key.filter { it.isDigit() }.takeLast(4).ifBlank { (now % 10_000).toString() }
            val riderId = existing?.riderId ?: "RIDER-KYC-$suffix"
            val record = RiderRegistrationRecord(
                riderKey = key,
                riderId = riderId,
                name = name.trim().ifBlank { existing?.name ?: "Rider Partner" },
                phone = phone.filter { it.isDigit() }.takeLast(10).ifBlank { existing?.phone.orEmpty() },
                email = email.trim().lowercase(Locale.ROOT).ifBlank { existing?.email.orEmpty() },
                vehicleType = vehicleType.name,
                vehicleNumber = vehicleNumber.trim().uppercase(Locale.ROOT),
                aadhaarNumber = aadhaarNumber.trim(),
                panNumber = panNumber.trim().uppercase(Locale.ROOT),
                drivingLicenseNumber = drivingLicenseNumber.trim().uppercase(Locale.ROOT),
                aadhaarImageBase64 = compressBitmapToBase64(aadhaarBitmap).ifBlank { existing?.aadhaarImageBase64.orEmpty() },
                panImageBase64 = compressBitmapToBase64(panBitmap).ifBlank { existing?.panImageBase64.orEmpty() },
                dlImageBase64 = compressBitmapToBase64(dlBitmap).ifBlank { existing?.dlImageBase64.orEmpty() },
                rcImageBase64 = compressBitmapToBase64(rcBitmap).ifBlank { existing?.rcImageBase64.orEmpty() },
                selfieImageBase64 = compressBitmapToBase64(selfieBitmap, 220, 55).ifBlank { existing?.selfieImageBase64.orEmpty() },
                autoKycVerified = autoKycVerified,
                autoVerificationReport = autoVerificationReport,
                clarityScoresSummary = clarityScoresSummary,
                approvalStatus = RiderApprovalWorkflowStatus.PENDING_APPROVAL,
                rejectionReason = "",
                rejectedDocFields = emptyList(),
                submittedAtEpochMs = now,
                submittedAtLabel = dateLabel,
                approvedAtEpochMs = 0L,
                reLoggedInAfterApproval = false,
                bankAccountHolderName = existing?.bankAccountHolderName.orEmpty(),
                bankName = existing?.bankName.orEmpty(),
                bankAccountNumber = existing?.bankAccountNumber.orEmpty(),
                bankIfscCode = existing?.bankIfscCode.orEmpty(),
                bankUpiId = existing?.bankUpiId.orEmpty(),
                bankDetailsUpdatedAtEpochMs = existing?.bankDetailsUpdatedAtEpochMs ?: 0L,
                updatedAtEpochMs = now
            )
            _registrationsByKey.value = _registrationsByKey.value + (key to record)
            persist(context)
            return record
        }
    }

    /**
     * Returns null when the key is unknown or autoKycVerified is false. Both returns leave the
     * whole function, because synchronized is inline, so the repository is not touched in those
     * cases.
     */
    fun approveRiderByAdmin(
        context: Context,
        riderKey: String,
        adminNote: String = "Approved by Admin"
    ): RiderRegistrationRecord? {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        val updated = synchronized(lock) {
            val existing = _registrationsByKey.value[riderKey] ?: return null
            if (!existing.autoKycVerified) return null
            existing.copy(
                approvalStatus = RiderApprovalWorkflowStatus.APPROVED,
                rejectionReason = "",
                approvedAtEpochMs = now,
                updatedAtEpochMs = now,
                reLoggedInAfterApproval = false
            ).also {
                _registrationsByKey.value = _registrationsByKey.value + (riderKey to it)
                persist(context)
            }
        }
        // The profile sync runs after the lock is released and marks the rider VERIFIED in the
        // repository.
        ensureRiderProfileInRepository(SharedOrderRepository.getInstance(context), updated)
        return updated
    }

    fun rejectRiderByAdmin(
        context: Context,
        riderKey: String,
        reason: String,
        rejectedDocFields: List<String> = emptyList()
    ): RiderRegistrationRecord? {
        ensureLoaded(context)
        val now = System.currentTimeMillis()
        synchronized(lock) {
            val existing = _registrationsByKey.value[riderKey] ?: return null
            // The rider is not synced to the repository here. Duplicate document field names are
            // dropped, and a blank reason gets the default message.
            val updated = existing.copy(
                approvalStatus = RiderApprovalWorkflowStatus.REJECTED,
                rejectionReason = reason.trim().ifBlank { "Please upload clearer KYC document photos." },
                rejectedDocFields = rejectedDocFields.distinct(),
                reLoggedInAfterApproval = false,
                updatedAtEpochMs = now
            )
            _registrationsByKey.value = _registrationsByKey.value + (riderKey to updated)
            persist(context)
            return updated
        }
    }

    /**
     * Takes effect at most once per approval. It does nothing unless the record is APPROVED and
     * not yet flagged, and approveRiderByAdmin and submissions reset the flag.
     */
    fun markRiderReLoggedInAfterApproval(context: Context, phone: String?, email: String?) {
        ensureLoaded(context)
        synchronized(lock) {
            val rec = getRecordForIdentity(context, phone, email) ?: return
            if (rec.approvalStatus != RiderApprovalWorkflowStatus.APPROVED || rec.reLoggedInAfterApproval) return
            val updated = rec.copy(reLoggedInAfterApproval = true)
            _registrationsByKey.value = _registrationsByKey.value + (rec.riderKey to updated)
            persist(context)
            // Unlike approveRiderByAdmin, the repository sync here runs while the lock is still
            // held.
            ensureRiderProfileInRepository(SharedOrderRepository.getInstance(context), updated)
        }
    }

    /**
     * Builds a RiderProfile from the record, keeping the runtime fields (online state, wallet,
     * debt, deliveries, location, fallback UPI) from any matching existing profile, or zeros and
     * false when none matches.
     */
    fun ensureRiderProfileInRepository(
        repository: SharedOrderRepository,
        rec: RiderRegistrationRecord
    ) {
        val riders = repository.riders.value
        // A vehicle name that is not a VehicleType constant falls back to BIKE.
        val vehicle = runCatching { VehicleType.valueOf(rec.vehicleType) }.getOrDefault(VehicleType.BIKE)
        // Matches by riderId, or by the last ten mobile digits when the record has a phone. A
        // profile with mobile "+919876543210" matches a record phone "9876543210".
        val idx = riders.indexOfFirst { it.riderId == rec.riderId || (rec.phone.isNotBlank() && it.mobile.filter { ch -> ch.isDigit() }.takeLast(10) == rec.phone) }
        val profile = RiderProfile(
            riderId = rec.riderId,
            name = rec.name,
            mobile = rec.phone,
            email = rec.email,
            aadhaarNumber = rec.aadhaarNumber,
            panNumber = rec.panNumber,
            vehicleType = vehicle,
            vehicleNumber = rec.vehicleNumber,
            verificationStatus = if (rec.approvalStatus == RiderApprovalWorkflowStatus.APPROVED) {
                RiderVerificationStatus.VERIFIED
            } else {
                RiderVerificationStatus.PENDING
            },
            accountStatus = "ACTIVE",
            isOnline = if (idx >= 0) riders[idx].isOnline else false,
            walletBalanceInr = if (idx >= 0) riders[idx].walletBalanceInr else 0.0,
            commissionDebtInr = if (idx >= 0) riders[idx].commissionDebtInr else 0.0,
            totalDeliveries = if (idx >= 0) riders[idx].totalDeliveries else 0,
            adminApprovalNote = "Admin Approved KYC Verified",
            workMode = RiderWorkMode.FULL_TIME,
            shiftStatus = if (idx >= 0 && riders[idx].isOnline) RiderShiftStatus.ON_ACTIVE_SHIFT else RiderShiftStatus.ENDED_AT_HOME,
            currentLat = if (idx >= 0) riders[idx].currentLat else 0.0,
            currentLng = if (idx >= 0) riders[idx].currentLng else 0.0,
            verifiedUpiId = rec.bankUpiId.ifBlank { if (idx >= 0) riders[idx].verifiedUpiId else "" }
        )
        // An existing profile is replaced at its index; a new one is put at the front of the list.
        val updated = if (idx >= 0) {
            riders.toMutableList().also { it[idx] = profile }
        } else {
            listOf(profile) + riders
        }
        // The rebuilt list goes to the engine, and then this profile's riderId is passed as the
        // active partner-app rider.
        AutomatedFairRiderAssignmentEngine.updateRepositoryRidersList(repository, updated)
        AutomatedFairRiderAssignmentEngine.selectActiveRiderForPartnerApp(profile.riderId)
    }

    fun saveRiderBankAccountDetails(
        context: Context,
        phone: String?,
        email: String?,
        riderName: String = "",
        riderId: String = "",
        accountHolderName: String,
        bankName: String,
        accountNumber: String,
        confirmAccountNumber: String,
        ifscCode: String,
        upiId: String
    ): Result<RiderRegistrationRecord> {
        ensureLoaded(context)
        // The text sanitizer is called with 80 as its limit argument; the number fields go through
        // the dedicated account and IFSC sanitizers before validation.
        val holder = QuickDeliverySecurityGuard.sanitizeText(accountHolderName, 80)
        val bank = QuickDeliverySecurityGuard.sanitizeText(bankName, 80)
        val accNo = QuickDeliverySecurityGuard.sanitizeBankAccountNumber(accountNumber)
        val confirmNo = QuickDeliverySecurityGuard.sanitizeBankAccountNumber(confirmAccountNumber)
        val ifsc = QuickDeliverySecurityGuard.sanitizeIfscCode(ifscCode)
        val upi = upiId.trim()

        // Checks run in order and the first one that fails returns its message, so nothing is
        // stored or synced on invalid input. A blank UPI ID is accepted.
        if (holder.length < 2) {
            return Result.failure(IllegalArgumentException("Please enter the Bank Account Holder Name."))
        }
        if (bank.length < 2) {
            return Result.failure(IllegalArgumentException("Please enter your Bank Name (e.g., SBI, HDFC, ICICI)."))
        }
        if (!QuickDeliverySecurityGuard.isValidIndianBankAccount(accNo)) {
            return Result.failure(IllegalArgumentException("Bank Account Number must be 9–18 valid digits."))
        }
        if (accNo != confirmNo) {
            return Result.failure(IllegalArgumentException("Account Number and Confirm Account Number do not match."))
        }
        if (!QuickDeliverySecurityGuard.isValidIfscCode(ifsc)) {
            return Result.failure(IllegalArgumentException("Enter a valid 11-character IFSC Code (e.g., SBIN0001234)."))
        }
        if (upi.isNotBlank() && !QuickDeliverySecurityGuard.isValidUpiId(upi)) {
            return Result.failure(IllegalArgumentException("Enter a valid UPI ID (e.g., name@okaxis) or leave blank."))
        }

        val now = System.currentTimeMillis()
        // The key falls back from phone or email to "id_" plus the lowercased riderId, and then to
        // "phone_" plus the current millis.
        val key = buildRiderKey(phone, email).ifBlank {
            riderId.trim().takeIf { it.isNotBlank() }?.let { id ->
                "id_${id.lowercase(Locale.ROOT)}"
            } ?: "phone_$now"
        }
        val phone10 = phone.orEmpty().filter { it.isDigit() }.takeLast(10)
        // Read from the repository before the lock is taken. It matters only when no record
        // exists, so that an already verified rider's new record starts APPROVED with the re-login
        // flag set.
        val alreadyVerifiedRider = SharedOrderRepository.getInstance(context).riders.value.any {
            it.verificationStatus == RiderVerificationStatus.VERIFIED &&
                ((riderId.isNotBlank() && it.riderId == riderId) ||
                    (phone10.length == 10 && it.mobile.filter { ch -> ch.isDigit() }.takeLast(10) == phone10))
        }

        val updated = synchronized(lock) {
            // An identity lookup comes first; the direct key lookup covers records stored under an
            // "id_" key.
            val existing = getRecordForIdentity(context, phone, email)
                ?: _registrationsByKey.value[key]
            val riderKey = existing?.riderKey ?: key
            // A newly created record has no KYC documents; it carries only identity, status and
            // the bank fields added below.
            val record = existing
                ?: RiderRegistrationRecord(
                    riderKey = riderKey,
                    riderId = riderId.ifBlank { "RIDER-KYC-${riderKey.filter { it.isDigit() }.takeLast(4).ifBlank { (now % 10_000).toString() }}" },
                    name = riderName.ifBlank { holder },
                    phone = phone.orEmpty().filter { it.isDigit() }.takeLast(10),
                    email = email.orEmpty().trim().lowercase(Locale.ROOT),
                    approvalStatus = if (alreadyVerifiedRider) {
                        RiderApprovalWorkflowStatus.APPROVED
                    } else {
                        RiderApprovalWorkflowStatus.NEEDS_KYC
                    },
                    reLoggedInAfterApproval = alreadyVerifiedRider
                )
            // Bank fields are overwritten wholesale, and bankDetailsUpdatedAtEpochMs becomes the
            // timestamp mergeFromServerJsonArray compares.
            val updated = record.copy(
                bankAccountHolderName = holder,
                bankName = bank,
                bankAccountNumber = accNo,
                bankIfscCode = ifsc,
                bankUpiId = upi,
                bankDetailsUpdatedAtEpochMs = now,
                updatedAtEpochMs = now
            )
            _registrationsByKey.value = _registrationsByKey.value + (riderKey to updated)
            persist(context)
            updated
        }
        ensureRiderProfileInRepository(SharedOrderRepository.getInstance(context), updated)
        return Result.success(updated)
    }

    /**
     * Does not call ensureLoaded, so it sees only what an earlier load or update put in the map.
     * riderId compares case-insensitively, and the first match in map iteration order is returned.
     */
    fun getRecordForRiderProfile(riderId: String, phone: String?): RiderRegistrationRecord? {
        val map = _registrationsByKey.value
        val phone10 = phone.orEmpty().filter { it.isDigit() }.takeLast(10)
        return map.values.firstOrNull {
            (riderId.isNotBlank() && it.riderId.equals(riderId, ignoreCase = true)) ||
                (phone10.length == 10 && it.phone.filter { d -> d.isDigit() }.takeLast(10) == phone10)
        }
    }

    /**
     * Serializes a snapshot of the current map, in map order, without loading first.
     */
    fun exportAllToJsonArray(): JSONArray {
        return JSONArray().apply {
            _registrationsByKey.value.values.forEach { put(it.toJson()) }
        }
    }

    /**
     * Merges registrations received from the server into the locally stored registrations.
     */
    fun mergeFromServerJsonArray(context: Context, array: JSONArray?) {
        // A null or empty array returns before loading, so nothing is read or written.
        if (array == null || array.length() == 0) return
        ensureLoaded(context)
        var changed = false
        synchronized(lock) {
            val merged = _registrationsByKey.value.toMutableMap()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val remote = RiderRegistrationRecord.fromJson(obj) ?: continue
                val local = merged[remote.riderKey]
                if (local == null) {
                    // An unknown remote record is added with the re-login flag cleared, so this
                    // device must mark re-login itself.
                    merged[remote.riderKey] = remote.copy(reLoggedInAfterApproval = false)
                    changed = true
                    continue
                }
                // The conditions are checked in order. A newer remote bank timestamp by itself only
                // brings in the remote bank fields, not the whole record. For example, local updated
                // at 100 and APPROVED with remote updated at 90 and PENDING keeps the local status.
                val shouldReplace = when {
                    // For example, remote updated at 120 against local at 100 replaces the record,
                    // whatever the statuses are.
                    remote.updatedAtEpochMs > local.updatedAtEpochMs -> true
                    remote.approvalStatus == RiderApprovalWorkflowStatus.APPROVED &&
                        local.approvalStatus != RiderApprovalWorkflowStatus.APPROVED -> true
                    // A remote rejection overrides a pending local record even when it is older:
                    // local PENDING at 100 and remote REJECTED at 90 is replaced.
                    remote.approvalStatus == RiderApprovalWorkflowStatus.REJECTED &&
                        local.approvalStatus == RiderApprovalWorkflowStatus.PENDING_APPROVAL -> true
                    else -> false
                }
                if (shouldReplace) {
                    // The re-login flag survives only when both local and remote are APPROVED and
                    // it was already set locally.
                    val reLogin = local.reLoggedInAfterApproval &&
                        local.approvalStatus == RiderApprovalWorkflowStatus.APPROVED &&
                        remote.approvalStatus == RiderApprovalWorkflowStatus.APPROVED
                    // Local bank fields win only when strictly newer. Otherwise remote values are
                    // used, with any blank remote field falling back to local: local bank time 50
                    // and remote 40 keep all local fields, and the merged timestamp is max(50, 40)
                    // = 50.
                    val bankNewer = local.bankDetailsUpdatedAtEpochMs > remote.bankDetailsUpdatedAtEpochMs
                    merged[remote.riderKey] = remote.copy(
                        reLoggedInAfterApproval = reLogin,
                        bankAccountHolderName = if (bankNewer) local.bankAccountHolderName else remote.bankAccountHolderName.ifBlank { local.bankAccountHolderName },
                        bankName = if (bankNewer) local.bankName else remote.bankName.ifBlank { local.bankName },
                        bankAccountNumber = if (bankNewer) local.bankAccountNumber else remote.bankAccountNumber.ifBlank { local.bankAccountNumber },
                        bankIfscCode = if (bankNewer) local.bankIfscCode else remote.bankIfscCode.ifBlank { local.bankIfscCode },
                        bankUpiId = if (bankNewer) local.bankUpiId else remote.bankUpiId.ifBlank { local.bankUpiId },
                        bankDetailsUpdatedAtEpochMs = maxOf(
                            local.bankDetailsUpdatedAtEpochMs,
                            remote.bankDetailsUpdatedAtEpochMs
                        )
                    )
                    changed = true
                } else if (remote.hasBankAccountDetails &&
                    (!local.hasBankAccountDetails || remote.bankDetailsUpdatedAtEpochMs > local.bankDetailsUpdatedAtEpochMs)
                ) {
                    // The status and other fields stay local, and only the five bank fields and
                    // their timestamp are copied from the remote record.
                    merged[remote.riderKey] = local.copy(
                        bankAccountHolderName = remote.bankAccountHolderName,
                        bankName = remote.bankName,
                        bankAccountNumber = remote.bankAccountNumber,
                        bankIfscCode = remote.bankIfscCode,
                        bankUpiId = remote.bankUpiId,
                        bankDetailsUpdatedAtEpochMs = remote.bankDetailsUpdatedAtEpochMs
                    )
                    changed = true
                }
            }
            // The map is replaced and persisted only when at least one entry was added or
            // rewritten, so an array with nothing new causes no write.
            if (changed) {
                _registrationsByKey.value = merged
                persist(context)
            }
        }
    }
}
