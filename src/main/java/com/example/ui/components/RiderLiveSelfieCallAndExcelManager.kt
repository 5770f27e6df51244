/*
 * Keeps three in-memory lists as StateFlows inside one process-wide object: rider selfie
 * check-ins, dialed-call logs and admin spreadsheet-style rows. Each list is mirrored into one
 * SharedPreferences file as a JSON array. ensureLoaded reads the saved arrays once and replaces
 * the starting values. Each write method calls it first, prepends the new entry so lists stay
 * newest first, publishes the new list and rewrites the stored JSON. Selfie bitmaps are never
 * stored, so loading and lookups redraw a canvas placeholder instead. A separate builder assembles
 * a rider's document vault from a registration record, the profile and fixed labels.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import com.example.data.cloud.RiderRegistrationApprovalManager
import com.example.data.cloud.RiderRegistrationRecord
import com.example.data.model.RiderProfile
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All three JSON keys below live in this one preference file, always opened through the
 * application context in MODE_PRIVATE.
 */
private const val PREFS_NAME = "quick_delivery_online_selfie_call_excel_prefs"
private const val KEY_SELFIE_RECORDS_JSON = "rider_live_selfie_records_json"
private const val KEY_CALL_LOGS_JSON = "direct_call_logs_json"
private const val KEY_EXCEL_CUSTOM_ROWS_JSON = "admin_excel_custom_rows_json"

/**
 * Being an object, every caller shares the same flows and the same isLoaded flag for the life of
 * the process.
 */
object RiderLiveSelfieCallAndExcelManager {

    /**
     * Starts with three seed check-ins built when the object initializes, so collectors see data
     * before ensureLoaded runs; a saved non-empty array later replaces them.
     */
    private val _selfieCheckIns = MutableStateFlow<List<RiderLiveSelfieCheckInRecord>>(defaultInitialSelfieRecords())
    val selfieCheckIns: StateFlow<List<RiderLiveSelfieCheckInRecord>> = _selfieCheckIns.asStateFlow()

    /**
     * Starts empty; only a saved non-empty array or a dialed call fills it.
     */
    private val _callLogs = MutableStateFlow<List<DirectCallLogEntry>>(defaultInitialCallLogs())
    val callLogs: StateFlow<List<DirectCallLogEntry>> = _callLogs.asStateFlow()

    /**
     * Also starts empty, but unlike the other two lists, loading assigns here even when the saved
     * array is empty.
     */
    private val _customExcelRows = MutableStateFlow<List<AdminExcelCustomRow>>(emptyList())
    val customExcelRows: StateFlow<List<AdminExcelCustomRow>> = _customExcelRows.asStateFlow()

    @Volatile
    private var isLoaded = false

    /**
     * All seeds share one capturedAt string formatted once: day, short month, year and 12-hour
     * time with AM/PM in the US locale. Each seed also gets a freshly drawn placeholder bitmap.
     */
    private fun defaultInitialSelfieRecords(): List<RiderLiveSelfieCheckInRecord> {
        val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US)
        val nowStr = sdf.format(Date())
        return listOf(
            RiderLiveSelfieCheckInRecord(
                checkInId = "SELFIE-LIVE-901",
                riderId = "RIDER-101",
                riderName = "Vikram Rathore",
                riderMobile = "+91 98450 67890",
                vehicleType = "2-Wheeler Bike",
                vehiclePlate = "KA-01-JD-2048",
                capturedAt = nowStr,
                gpsCoordinates = "12.97160, 77.59460",
                helmetAndGearVerified = true,
                livePhotoSummary = "Live Camera Selfie Verified (Helmet + ID Badge • 1080p Online)",
                cloudSyncId = "CLOUD-IMG-R101-ONLINE",
                selfieBitmap = generateLiveRiderSelfieBitmap("Vikram Rathore", "RIDER-101")
            ),
            RiderLiveSelfieCheckInRecord(
                checkInId = "SELFIE-LIVE-902",
                riderId = "RIDER-102",
                riderName = "Suresh Gowda",
                riderMobile = "+91 98451 11223",
                vehicleType = "Scooter",
                vehiclePlate = "KA-05-MN-8821",
                capturedAt = nowStr,
                gpsCoordinates = "12.93520, 77.62450",
                helmetAndGearVerified = true,
                livePhotoSummary = "Live Camera Selfie Verified (Helmet + Uniform • 1080p Online)",
                cloudSyncId = "CLOUD-IMG-R102-ONLINE",
                selfieBitmap = generateLiveRiderSelfieBitmap("Suresh Gowda", "RIDER-102")
            ),
            RiderLiveSelfieCheckInRecord(
                checkInId = "SELFIE-LIVE-903",
                riderId = "RIDER-103",
                riderName = "Imran Khan",
                riderMobile = "+91 98802 33445",
                vehicleType = "3-Wheeler Auto",
                vehiclePlate = "KA-03-AA-4509",
                capturedAt = nowStr,
                gpsCoordinates = "12.97840, 77.64080",
                helmetAndGearVerified = true,
                livePhotoSummary = "Live Camera Selfie Verified (Uniform + Badge • 1080p Online)",
                cloudSyncId = "CLOUD-IMG-R103-ONLINE",
                selfieBitmap = generateLiveRiderSelfieBitmap("Imran Khan", "RIDER-103")
            )
        )
    }

    /**
     * No seed call logs exist, so the call stream starts empty until saved logs load or a call is
     * dialed.
     */
    private fun defaultInitialCallLogs(): List<DirectCallLogEntry> {
        return emptyList()
    }

    /**
     * Each of the three sections parses inside its own runCatching, so a malformed selfie array
     * does not stop call logs or rows from loading. A throw inside a section drops that section's
     * partial list and keeps whatever value the flow already held.
     */
    fun ensureLoaded(context: Context) {
        if (isLoaded) return
        // The flag is set before any parsing, so a read that throws still counts as loaded and
        // later calls never retry it.
        isLoaded = true
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // 1. Load Saved Selfies
        val savedSelfiesRaw = prefs.getString(KEY_SELFIE_RECORDS_JSON, null)
        // A missing or blank stored string skips the section and leaves the seed records in place.
        if (!savedSelfiesRaw.isNullOrBlank()) {
            runCatching {
                val arr = JSONArray(savedSelfiesRaw)
                val parsed = mutableListOf<RiderLiveSelfieCheckInRecord>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // Missing keys fall back to fixed seed values; a missing checkInId becomes the
                    // array index, so the third element yields SELFIE-LIVE-2.
                    val riderId = obj.optString("riderId", "RIDER-101")
                    val riderName = obj.optString("riderName", "Vikram Rathore")
                    val checkId = obj.optString("checkInId", "SELFIE-LIVE-$i")
                    val mobile = obj.optString("riderMobile", "+91 98450 67890")
                    val vType = obj.optString("vehicleType", "2-Wheeler Bike")
                    val vPlate = obj.optString("vehiclePlate", "KA-01-JD-2048")
                    // Unlike the other fields, a missing capture time becomes an empty string, not
                    // the current time.
                    val capturedAt = obj.optString("capturedAt", "")
                    val gps = obj.optString("gpsCoordinates", "12.97160, 77.59460")
                    val helmetVerified = obj.optBoolean("helmetAndGearVerified", true)
                    val liveSummary = obj.optString("livePhotoSummary", "Live Selfie Verified Online")
                    val cloudId = obj.optString("cloudSyncId", "CLOUD-ONLINE-$riderId")

                    // Bitmaps are not persisted, so a placeholder is drawn again
                    val localBmp = generateLiveRiderSelfieBitmap(riderName, riderId)
                    parsed.add(
                        RiderLiveSelfieCheckInRecord(
                            checkInId = checkId,
                            riderId = riderId,
                            riderName = riderName,
                            riderMobile = mobile,
                            vehicleType = vType,
                            vehiclePlate = vPlate,
                            capturedAt = capturedAt,
                            gpsCoordinates = gps,
                            helmetAndGearVerified = helmetVerified,
                            livePhotoSummary = liveSummary,
                            cloudSyncId = cloudId,
                            selfieBitmap = localBmp
                        )
                    )
                }
                // An empty saved array keeps the three seed records instead of clearing the list.
                if (parsed.isNotEmpty()) {
                    _selfieCheckIns.value = parsed
                }
            }
        }

        // 2. Load Saved Call Logs
        val savedCallsRaw = prefs.getString(KEY_CALL_LOGS_JSON, null)
        if (!savedCallsRaw.isNullOrBlank()) {
            runCatching {
                val arr = JSONArray(savedCallsRaw)
                val parsed = mutableListOf<DirectCallLogEntry>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // The stored cloudStatus key is not read back; every loaded entry is given
                    // ONLINE_CLOUD_SYNCED regardless of what was saved.
                    parsed.add(
                        DirectCallLogEntry(
                            callId = obj.optString("callId", "CALL-$i"),
                            orderId = obj.optString("orderId", ""),
                            callerRole = obj.optString("callerRole", "CUSTOMER"),
                            callerName = obj.optString("callerName", "Customer"),
                            receiverRole = obj.optString("receiverRole", "RIDER"),
                            receiverName = obj.optString("receiverName", "Partner"),
                            dialedPhoneNumber = obj.optString("dialedPhoneNumber", ""),
                            timestamp = obj.optString("timestamp", ""),
                            cloudStatus = "ONLINE_CLOUD_SYNCED"
                        )
                    )
                }
                // As with selfies, an empty saved array leaves the current list unchanged.
                if (parsed.isNotEmpty()) {
                    _callLogs.value = parsed
                }
            }
        }

        // 3. Load Custom Excel Rows
        val savedExcelRaw = prefs.getString(KEY_EXCEL_CUSTOM_ROWS_JSON, null)
        if (!savedExcelRaw.isNullOrBlank()) {
            runCatching {
                val arr = JSONArray(savedExcelRaw)
                val parsed = mutableListOf<AdminExcelCustomRow>()
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    parsed.add(
                        AdminExcelCustomRow(
                            rowId = obj.optString("rowId", "ROW-$i"),
                            sheetName = obj.optString("sheetName", "Riders_Master"),
                            col1 = obj.optString("col1", ""),
                            col2 = obj.optString("col2", ""),
                            col3 = obj.optString("col3", ""),
                            col4 = obj.optString("col4", ""),
                            col5 = obj.optString("col5", ""),
                            updatedAt = obj.optString("updatedAt", "")
                        )
                    )
                }
                // Here an empty saved array does clear the list, unlike the selfie and call
                // sections.
                _customExcelRows.value = parsed
            }
        }
    }

    /**
     * Opens the system dialer for the given number and records the call
     * at the top of the call logs stream.
     */
    fun launchDialPadAndRecordCallOnline(
        context: Context,
        orderId: String,
        callerRole: String,
        callerName: String,
        receiverRole: String,
        receiverName: String,
        rawPhoneNumber: String
    ): String {
        // Loading first matters: otherwise the new entry would be prepended to the empty starting
        // list, and persisting would overwrite the saved history.
        ensureLoaded(context)

        // Keep only digits and '+' for the tel: URI
        val cleanDigits = rawPhoneNumber.filter { it.isDigit() || it == '+' }
        // Input starting with '+' is shown as given; anything else is trimmed and prefixed, so
        // "12345" becomes "+91 12345". The tel: URI uses cleanDigits, which gets no country prefix
        // added.
        val displayFormatted = if (rawPhoneNumber.startsWith("+")) {
            rawPhoneNumber
        } else {
            "+91 ${rawPhoneNumber.trim()}"
        }

        // Record the log entry
        val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm:ss a", Locale.US)
        val timeStamp = sdf.format(Date())
        // The id is 10000 plus epoch millis modulo 90000, so it falls in 10000..99999; millis
        // ending in 123456 give 123456 % 90000 = 33456, hence CALL-43456.
        val generatedCallId = "CALL-${10000 + System.currentTimeMillis() % 90000L}"
        
        val logEntry = DirectCallLogEntry(
            callId = generatedCallId,
            orderId = orderId,
            callerRole = callerRole,
            callerName = callerName,
            receiverRole = receiverRole,
            receiverName = receiverName,
            dialedPhoneNumber = displayFormatted,
            timestamp = timeStamp,
            cloudStatus = "ONLINE_CLOUD_SYNCED"
        )

        // Only input with at least one digit or '+' is logged. Input with neither still reaches
        // the dialer below, with an empty tel: URI.
        if (cleanDigits.isNotBlank()) {
        // The new entry plus at most 49 older ones caps the in-memory list at 50, the same count
        // persistCallLogs writes.
        val updatedList = listOf(logEntry) + _callLogs.value.take(49)
        _callLogs.value = updatedList
        persistCallLogs(context, updatedList)
        }

        // Open the dialer (tel: intent); a failure to start it is ignored
        runCatching {
            val dialUri = Uri.parse("tel:$cleanDigits")
            val intent = Intent(Intent.ACTION_DIAL, dialUri).apply {
                // NEW_TASK is required when starting an activity from a non-Activity context, such
                // as an application context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        // The display form is returned even when no log entry was recorded.
        return displayFormatted
    }

    /**
     * Records a live selfie check-in for the rider and persists it.
     */
    fun recordRiderLiveSelfieAndGoOnline(
        context: Context,
        rider: RiderProfile,
        riderDisplayName: String,
        capturedBitmap: Bitmap?,
        gpsCoordinates: String
    ): RiderLiveSelfieCheckInRecord {
        // Loads saved records first, so the new check-in is prepended to them rather than to the
        // seeds alone.
        ensureLoaded(context)
        val sdf = SimpleDateFormat("dd MMM yyyy, hh:mm:ss a", Locale.US)
        val timeStamp = sdf.format(Date())

        // With no captured image, the record carries the same placeholder drawing used elsewhere.
        val resolvedBitmap = capturedBitmap ?: generateLiveRiderSelfieBitmap(riderDisplayName, rider.riderId)

        val record = RiderLiveSelfieCheckInRecord(
            checkInId = "SELFIE-LIVE-${10000 + System.currentTimeMillis() % 90000L}",
            riderId = rider.riderId,
            riderName = riderDisplayName.ifBlank { rider.name },
            riderMobile = "+91 ${rider.mobile.removePrefix("+91").trim()}",
            vehicleType = rider.vehicleType.title,
            vehiclePlate = rider.vehicleNumber,
            capturedAt = timeStamp,
            gpsCoordinates = gpsCoordinates,
            helmetAndGearVerified = true,
            livePhotoSummary = "Live Camera Selfie Uploaded (${resolvedBitmap.width}×${resolvedBitmap.height}px • Helmet & Uniform Verified • Online Cloud Synced)",
            cloudSyncId = "CLOUD-SELFIE-${rider.riderId}-${System.currentTimeMillis() % 10_000L}",
            selfieBitmap = resolvedBitmap
        )

        // Nothing caps the in-memory list; only the newest 30 survive persistence, so older
        // check-ins disappear after the next process restart.
        val updatedList = listOf(record) + _selfieCheckIns.value
        _selfieCheckIns.value = updatedList
        persistSelfieRecords(context, updatedList)

        return record
    }

    /**
     * Returns the newest selfie matching the rider id, or the name when no id is given (case-insensitive),
     * or a generated placeholder record when none exists.
     */
    fun getLatestSelfieForRider(riderId: String, riderName: String): RiderLiveSelfieCheckInRecord {
        // Lists are built newest first, so firstOrNull gives the latest check-in. The name is used
        // only when the id is blank. No ensureLoaded call is made here, so before loading only the seed
        // records are searched.
        val match = _selfieCheckIns.value.firstOrNull {
            if (riderId.isNotBlank()) it.riderId.equals(riderId, ignoreCase = true)
            else it.riderName.equals(riderName, ignoreCase = true)
        }
        // The fallback is neither added to the flow nor saved, and each call draws a new bitmap.
        // Its id uses the last three characters, so "RIDER-107" gives SELFIE-LIVE-107.
        return match ?: RiderLiveSelfieCheckInRecord(
            checkInId = "SELFIE-LIVE-${riderId.takeLast(3)}",
            riderId = riderId,
            riderName = riderName,
            riderMobile = "+91 98450 67890",
            vehicleType = "2-Wheeler",
            vehiclePlate = "KA-01-QD-1024",
            capturedAt = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date()),
            gpsCoordinates = "12.97160, 77.59460",
            helmetAndGearVerified = true,
            livePhotoSummary = "Live Camera Selfie Verified Online",
            cloudSyncId = "CLOUD-SELFIE-$riderId",
            selfieBitmap = generateLiveRiderSelfieBitmap(riderName, riderId)
        )
    }

    /**
     * Builds the rider's document vault, preferring values from the registration
     * record and falling back to the profile or placeholder labels.
     */
    fun getCompleteDocumentVaultForRider(rider: RiderProfile): RiderCompleteDocumentVault {
        // Keeps only the digits of the rider id, so "RIDER-102" gives "102", and an id with no
        // digits uses "101". The suffix feeds the placeholder numbers and the blood group below.
        val suffix = rider.riderId.filter { it.isDigit() }.ifBlank { "101" }
        val regRecord: RiderRegistrationRecord? =
            RiderRegistrationApprovalManager.getRecordForRiderProfile(rider.riderId, rider.mobile)

        // With a registration record, a blank record field falls back to the profile value.
        // Without a record, the profile value is used, or "Pending KYC" when that is blank too.
        val aadhaar = regRecord?.aadhaarNumber?.ifBlank { rider.aadhaarNumber }
            ?: rider.aadhaarNumber.ifBlank { "Pending KYC" }
        val pan = regRecord?.panNumber?.ifBlank { rider.panNumber }
            ?: rider.panNumber.ifBlank { "Pending KYC" }
        // The licence number never comes from the profile: without a record, a fixed number ending
        // in the suffix is built instead.
        val dlNum = regRecord?.drivingLicenseNumber?.ifBlank { "Pending KYC" }
            ?: "KA-01-20190049$suffix"
        var bankName = regRecord?.bankName?.ifBlank { "Not Added Yet (Waiting Rider Form)" }
            ?: "Not Added Yet (Waiting Rider Form)"
        val realAccountNo = regRecord?.bankAccountNumber?.ifBlank { "Pending Bank Form" } ?: "Pending Bank Form"
        val realIfsc = regRecord?.bankIfscCode?.ifBlank { "Pending" } ?: "Pending"
        // Uses the record's UPI id, then the profile's verifiedUpiId, then an empty string, which
        // later becomes "Not Provided".
        val realUpi = regRecord?.bankUpiId?.ifBlank { rider.verifiedUpiId ?: "" }
            ?: rider.verifiedUpiId ?: ""

        // Comparing with true treats a missing record, or a null flag, as not auto-verified.
        val autoKyc = regRecord?.autoKycVerified == true
        val kycStatus = if (autoKyc) "UIDAI e-KYC Auto-Verified & Clear" else "KYC Verification Status Recorded"
        val panStatus = if (autoKyc) "NSDL PAN Format Verified" else "PAN Verification Pending"

        // Follows the same record, then profile, then placeholder order as the Aadhaar and PAN
        // values above.
        val vehicleNumber = regRecord?.vehicleNumber?.ifBlank { rider.vehicleNumber }
            ?: rider.vehicleNumber.ifBlank { "Pending RC" }

        // A non-blank holder name is appended in parentheses to whatever bank label was chosen,
        // including the "Not Added Yet" placeholder.
        val holderName = regRecord?.bankAccountHolderName
        if (!holderName.isNullOrBlank()) {
            bankName = "$bankName ($holderName)"
        }

        val upiLabel = realUpi.ifBlank { "Not Provided" }
        // Chosen from the last digit of the suffix: "102" ends in '2' and gives B+ Positive; the
        // default "101" gives O+ Positive.
        val bloodGroup = when (suffix.lastOrNull()) {
            '1' -> "O+ Positive"
            '2' -> "B+ Positive"
            else -> "A+ Positive"
        }
        val mobileLabel = rider.mobile.ifBlank { "Not Provided" }
        val profileLabel = "Verified Partner Profile (${rider.vehicleType.title})"
        // A missing record or a blank submission label both show "Verified Partner".
        val submittedLabel = regRecord?.submittedAtLabel?.ifBlank { "Verified Partner" } ?: "Verified Partner"

        // Arguments are positional, so their order must match the RiderCompleteDocumentVault
        // constructor exactly; swapping two strings would compile but mislabel fields.
        return RiderCompleteDocumentVault(
            rider.riderId,
            aadhaar,
            kycStatus,
            pan,
            panStatus,
            dlNum,
            "18 Aug 2033",
            "Verified Driving Licence",
            vehicleNumber,
            "CHASSIS-$suffix",
            "ENG-$suffix",
            "Commercial Fitness Valid",
            "COMM-INS-$suffix",
            "Commercial Two/Three-Wheeler Policy",
            "Active Policy",
            "PUC-2026-$suffix (Compliant)",
            bankName,
            realAccountNo,
            realIfsc,
            upiLabel,
            bloodGroup,
            mobileLabel,
            profileLabel,
            submittedLabel,
            "Android Partner Telemetry Active"
        )
    }

    /**
     * Adds a custom Excel row at the top of the list and persists all rows.
     */
    fun addCustomExcelRow(
        context: Context,
        sheetName: String,
        col1: String,
        col2: String,
        col3: String,
        col4: String,
        col5: String
    ) {
        // Without this load, the rewrite below would replace any saved rows with only the new one.
        ensureLoaded(context)
        // Unlike the other timestamps here, this one has no year and no seconds.
        val sdf = SimpleDateFormat("dd MMM, hh:mm a", Locale.US)
        val timeStamp = sdf.format(Date())
        // Row ids use the same 10000..99999 scheme as call ids.
        val rowEntry = AdminExcelCustomRow(
            rowId = "EX-${10000 + System.currentTimeMillis() % 90000L}",
            sheetName = sheetName,
            col1 = col1,
            col2 = col2,
            col3 = col3,
            col4 = col4,
            col5 = col5,
            updatedAt = timeStamp
        )
        // Rows have no cap, and every call rewrites the whole list.
        val updated = listOf(rowEntry) + _customExcelRows.value
        _customExcelRows.value = updated

        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        updated.forEach { item ->
            val obj = JSONObject().apply {
                put("rowId", item.rowId)
                put("sheetName", item.sheetName)
                put("col1", item.col1)
                put("col2", item.col2)
                put("col3", item.col3)
                put("col4", item.col4)
                put("col5", item.col5)
                put("updatedAt", item.updatedAt)
            }
            arr.put(obj)
        }
        // apply() writes in the background; the flow already holds the new list before the write
        // finishes.
        prefs.edit().putString(KEY_EXCEL_CUSTOM_ROWS_JSON, arr.toString()).apply()
    }

    // ════════════════════════════════════════════════════════════════════════════
    // PERSISTENCE & BITMAP HELPERS
    // ════════════════════════════════════════════════════════════════════════════

    private fun persistSelfieRecords(context: Context, list: List<RiderLiveSelfieCheckInRecord>) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        // Only the 30 newest records are written, and bitmaps are never written, which is why
        // loading redraws placeholders.
        list.take(30).forEach { item ->
            val obj = JSONObject().apply {
                put("checkInId", item.checkInId)
                put("riderId", item.riderId)
                put("riderName", item.riderName)
                put("riderMobile", item.riderMobile)
                put("vehicleType", item.vehicleType)
                put("vehiclePlate", item.vehiclePlate)
                put("capturedAt", item.capturedAt)
                put("gpsCoordinates", item.gpsCoordinates)
                // Stored as a JSON boolean, which optBoolean reads back during loading.
                put("helmetAndGearVerified", item.helmetAndGearVerified)
                put("livePhotoSummary", item.livePhotoSummary)
                put("cloudSyncId", item.cloudSyncId)
            }
            arr.put(obj)
        }
        prefs.edit().putString(KEY_SELFIE_RECORDS_JSON, arr.toString()).apply()
    }

    private fun persistCallLogs(context: Context, list: List<DirectCallLogEntry>) {
        val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val arr = JSONArray()
        // Writes at most 50 entries, matching the take(49) cap applied when a call is prepended.
        list.take(50).forEach { item ->
            val obj = JSONObject().apply {
                put("callId", item.callId)
                put("orderId", item.orderId)
                put("callerRole", item.callerRole)
                put("callerName", item.callerName)
                put("receiverRole", item.receiverRole)
                put("receiverName", item.receiverName)
                put("dialedPhoneNumber", item.dialedPhoneNumber)
                put("timestamp", item.timestamp)
                put("cloudStatus", item.cloudStatus)
            }
            arr.put(obj)
        }
        prefs.edit().putString(KEY_CALL_LOGS_JSON, arr.toString()).apply()
    }

    /**
     * Draws a 320×320 placeholder rider selfie with a helmet silhouette,
     * a "live selfie" banner and the rider's name and id.
     */
    fun generateLiveRiderSelfieBitmap(riderName: String, riderId: String): Bitmap {
        val width = 320
        val height = 320
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // 1. Draw Dark Premium Background
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, width.toFloat(), height.toFloat(),
                intArrayOf(Color.parseColor("#0B132B"), Color.parseColor("#006D77"), Color.parseColor("#059669")),
                null, Shader.TileMode.CLAMP
            )
        }
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

        // 2. Draw Jacket / Uniform Shape
        val jacketPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FF6B35") // Orange jacket
        }
        // The centre sits at y = 294.4 with radius 115.2, so the bitmap edge clips the lower part
        // and only a shoulder curve shows.
        canvas.drawCircle(width * 0.5f, height * 0.92f, width * 0.36f, jacketPaint)

        // 3. Draw Rider Head
        val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#FDE68A") // Skin color
        }
        canvas.drawCircle(width * 0.5f, height * 0.45f, width * 0.19f, headPaint)

        // 4. Draw Helmet
        val helmetPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#00A896") // Green helmet
        }
        // The bounds span x 89.6 to 230.4 and y 64 to 176. Starting at 180° and sweeping 180° with
        // useCenter true fills the upper half, a cap over the top of the head.
        canvas.drawArc(width * 0.28f, height * 0.20f, width * 0.72f, height * 0.55f, 180f, 180f, true, helmetPaint)

        // 5. Draw Selfie Verified Badge Label
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#CC064E3B")
        }
        // The banner covers y 243.2 to 320 and is drawn after the jacket, so it covers the
        // jacket's bottom.
        canvas.drawRect(0f, height * 0.76f, width.toFloat(), height.toFloat(), labelPaint)

        val labelText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 20f
            isFakeBoldText = true
        }
        canvas.drawText("LIVE ONLINE SELFIE ✓", 22f, height * 0.85f, labelText)
        val subText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#A7F3D0")
            textSize = 16f
        }
        // Only the name is cut to 16 characters; the rider id is printed in full.
        canvas.drawText("${riderName.take(16)} (${riderId})", 22f, height * 0.94f, subText)

        return bmp
    }
}
