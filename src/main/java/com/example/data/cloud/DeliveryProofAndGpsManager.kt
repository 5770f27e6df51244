/*
 * Checks camera and location permissions, finds a location fix through a chain of fallbacks,
 * geocodes in both directions and draws a proof banner onto photos. fetchLiveGpsLocation tries
 * each source in turn and returns at the first usable fix, using isAcceptableFreshLocation to
 * screen cached fixes. applyLiveGpsWatermark puts a time cap on that search and passes the
 * coordinates, or a fallback, to stampGpsTimestampWatermark. The object keeps no mutable state, so
 * its calls can be made in any order.
 */
package com.example.data.cloud

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles camera and location permission checks, GPS fetches,
 * and Bitmap watermarking with live coordinate + date/time timestamps.
 */
object DeliveryProofAndGpsManager {

    /**
     * 3 minutes, which is 180,000 ms. This is the default age limit for cached fixes; the platform
     * last-known step widens it to 10 minutes.
     */
    private const val MAX_CACHED_FIX_AGE_MS = 3 * 60_000L
    private const val MAX_ACCEPTABLE_ACCURACY_METERS = 300f

    /**
     * Either grant is enough, so a coarse-only grant still lets fetchLiveGpsLocation query
     * providers.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fineLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarseLocation = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fineLocation || coarseLocation
    }

    fun hasCameraPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Returns false when there is no LocationManager service.
     */
    fun isLocationServiceEnabled(context: Context): Boolean {
        return try {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            manager != null && LocationManagerCompat.isLocationEnabled(manager)
        } catch (e: Throwable) {
            // A failed lookup is treated as enabled rather than disabled.
            true
        }
    }

    /**
     * Rejects null and the exact (0, 0) point. Age is counted from the fix's own time, and a
     * future-dated fix gets a negative age that is raised to 0, so it passes. For example, a fix
     * 200,000 ms old fails the 3-minute default but passes a 10-minute limit.
     */
    private fun isAcceptableFreshLocation(loc: Location?, maxAgeMs: Long = MAX_CACHED_FIX_AGE_MS): Boolean {
        if (loc == null) return false
        if (loc.latitude == 0.0 && loc.longitude == 0.0) return false
        val age = System.currentTimeMillis() - loc.time
        // A fix without accuracy information is accepted.
        val acc = if (loc.hasAccuracy()) loc.accuracy else 0f
        // A fix with 350 m accuracy fails; a fix with no accuracy counts as 0 m and passes.
        return age.coerceAtLeast(0L) <= maxAgeMs && acc <= MAX_ACCEPTABLE_ACCURACY_METERS
    }

    /**
     * Returns null when the service is missing or when the request outlasts timeoutMs.
     */
    private suspend fun requestFreshSingleLocationFromProviders(
        context: Context,
        timeoutMs: Long = 4500L
    ): Location? {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return withTimeoutOrNull(timeoutMs) {
            FreshLocationRequest(locationManager)(this)
        }
    }

    /** Returns the device's current lat/lng, or null if no usable fix is available. */
    suspend fun fetchLiveGpsLocation(context: Context): Pair<Double, Double>? {
        // Without a location grant, no provider is touched.
        if (!hasLocationPermission(context)) return null

        val appCtx = context.applicationContext ?: context
        // If the fused client cannot be created, the value is null and both fused steps are
        // skipped.
        val fusedClient = runCatching {
            LocationServices.getFusedLocationProviderClient(appCtx)
        }.getOrNull()

        if (fusedClient != null) {
            // The token is cancelled only when the 6.5 s wait expires, so the pending fused
            // request is told to stop.
            val cts = CancellationTokenSource()
            val current = runCatching {
                val fix = withTimeoutOrNull(6500L) {
                    CurrentLocationAwaiter(fusedClient, cts)()
                }
                if (fix == null) {
                    cts.cancel()
                }
                fix
            }.getOrNull()
            // A just-requested fused fix needs only to differ from (0, 0); age and accuracy are
            // not checked. The four steps can take about 6.5 + 4.5 + 1.8 s, plus the platform
            // reads, before null is returned.
            if (current != null && (current.latitude != 0.0 || current.longitude != 0.0)) {
                return Pair(current.latitude, current.longitude)
            }
        }

        // Second step: a single fresh platform fix, capped at 4.5 s.
        val freshPlatform = requestFreshSingleLocationFromProviders(appCtx, timeoutMs = 4500L)
        if (freshPlatform != null) {
            return Pair(freshPlatform.latitude, freshPlatform.longitude)
        }

        // Third step: the fused last location, capped at 1.8 s, which must pass the 3-minute and
        // 300 m checks.
        if (fusedClient != null) {
            val last = runCatching {
                withTimeoutOrNull(1800L) {
                    LastLocationAwaiter(fusedClient)()
                }
            }.getOrNull()
            if (isAcceptableFreshLocation(last)) {
                // isAcceptableFreshLocation returned true, so last is non-null here.
                return Pair(last!!.latitude, last.longitude)
            }
        }

        // Fourth step: GPS and network last-known fixes are each read in their own runCatching, so
        // a failure on one keeps the other. Both face a 10-minute limit and the newest wins. For
        // example, an 8-minute GPS fix and a 2-minute network fix both pass, and the network fix
        // is chosen.
        val verifiedLast = runCatching {
            val locationManager = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            listOf(
                runCatching { locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull(),
                runCatching { locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
            )
                .filter { isAcceptableFreshLocation(it, maxAgeMs = 10 * 60_000L) }
                .maxByOrNull { it?.time ?: 0L }
        }.getOrNull()

        return verifiedLast?.let { Pair(it.latitude, it.longitude) }
    }

    /**
     * Blocks the calling thread and takes at most one result; exceptions and empty lists give
     * null.
     */
    internal fun queryGeocoderBlocking(geocoder: Geocoder, lat: Double, lng: Double): Address? {
        return runCatching {
            @Suppress("DEPRECATION")
            geocoder.getFromLocation(lat, lng, 1)?.firstOrNull()
        }.getOrNull()
    }

    /** House, building, street/area, PIN, landmark and full line for a fix; null when none is found. */
    suspend fun reverseGeocodeDetailed(context: Context, lat: Double, lng: Double): ReverseGeocodedAddress? =
        withContext(Dispatchers.IO) {
            // Runs the reverse-geocode task on the IO dispatcher.
            ReverseGeocodeTask(context, lat, lng)()
        }

    /** Synchronous reverse geocode via the platform Geocoder. */
    fun reverseGeocodeAddress(context: Context, lat: Double, lng: Double): Triple<String, String, String>? {
        // Any exception, or no address, yields null. The Geocoder call blocks the calling thread.
        return runCatching {
            val appCtx = context.applicationContext ?: context
            val geocoder = Geocoder(appCtx, Locale.getDefault())
            val address = queryGeocoderBlocking(geocoder, lat, lng) ?: return@runCatching null
            // Parts are trimmed, blanks are dropped and repeats are removed, so a locality equal
            // to the admin area appears once before the parts are joined with ", ".
            val localityParts = listOf(
                address.thoroughfare,
                address.subLocality,
                address.locality,
                address.adminArea
            )
                .mapNotNull { it?.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
            // When every part is empty, the first address line is used instead, cut to 120
            // characters.
            val area = localityParts.joinToString(", ")
                .ifEmpty { address.getAddressLine(0)?.take(120).orEmpty() }
            // Keeps digits only and at most 6, so "560 001" becomes "560001".
            val pincode = address.postalCode?.filter { it.isDigit() }?.take(6).orEmpty()
            // A feature name of two characters or fewer, such as "12", or one equal to the postal
            // code gives an empty landmark.
            val landmark = address.featureName?.takeIf { it.length > 2 && it != address.postalCode }.orEmpty()
            Triple(area, pincode, landmark)
        }.getOrNull()
    }

    /**
     * A blank query returns null before any Geocoder is built. The return inside runCatching
     * leaves the whole function, because runCatching is inline.
     */
    private fun forwardGeocodeOnIo(addressQuery: String, context: Context): Pair<Double, Double>? {
        val trimmed = addressQuery.trim()
        if (trimmed.isEmpty()) return null

        runCatching {
            val appCtx = context.applicationContext ?: context
            val geocoder = Geocoder(appCtx, Locale.getDefault())
            @Suppress("DEPRECATION")
            val address = geocoder.getFromLocationName(trimmed, 1)?.firstOrNull()
            if (address != null) {
                return Pair(address.latitude, address.longitude)
            }
        }

        return null
    }

    /** Forward geocode via the platform Geocoder (callback API with a timeout on API 33+), off the main thread. */
    suspend fun forwardGeocodeAddress(context: Context, addressQuery: String): Pair<Double, Double>? =
        withContext(Dispatchers.IO) {
            ForwardGeocodeWithTimeout(addressQuery, context).run()
        }

    /**
     * Stamps the current time, not the capture time, in US format.
     */
    fun formatCameraProofSummary(bitmap: Bitmap, stageLabel: String): String {
        val time = SimpleDateFormat("dd MMM HH:mm:ss", Locale.US).format(Date())
        return "$stageLabel Photo Proof Verified (${bitmap.width}x${bitmap.height}px @ $time)"
    }

    /**
     * Width is clamped to 760–1280 px and height follows the aspect ratio with a floor of 520 px.
     * For example, 4000x3000 becomes 1280x960 and 400x300 becomes 760x570. Returns a new mutable
     * ARGB_8888 bitmap and leaves the caller's source unrecycled.
     */
    fun stampGpsTimestampWatermark(
        sourceBitmap: Bitmap,
        orderId: String,
        stageLabel: String,
        lat: Double?,
        lng: Double?,
        capturedAtMillis: Long = System.currentTimeMillis()
    ): Bitmap {
        val baseWidth = sourceBitmap.width.coerceAtLeast(1)
        val baseHeight = sourceBitmap.height.coerceAtLeast(1)
        val normalizedWidth = baseWidth.coerceIn(760, 1280)
        // The 520 floor can stretch wide images: 2000x500 would scale to 1280x320 but becomes
        // 1280x520.
        val normalizedHeight = (baseHeight.toFloat() / baseWidth.toFloat() * normalizedWidth).toInt().coerceAtLeast(520)

        val scaledSource = if (baseWidth != normalizedWidth || baseHeight != normalizedHeight) {
            Bitmap.createScaledBitmap(sourceBitmap, normalizedWidth, normalizedHeight, true)
        } else {
            sourceBitmap
        }

        // The copy is mutable for Canvas. Only an intermediate scaled bitmap is recycled, never
        // sourceBitmap.
        val bitmap = scaledSource.copy(Bitmap.Config.ARGB_8888, true)
        if (scaledSource != sourceBitmap && !scaledSource.isRecycled) {
            scaledSource.recycle()
        }

        val canvas = Canvas(bitmap)
        val w = bitmap.width.toFloat()
        val h = bitmap.height.toFloat()

        // The banner is 22% of the height, clamped to 118–196 px; a height of 960 gives 211.2,
        // which is clamped to 196.
        val bannerHeight = (h * 0.22f).coerceIn(118f, 196f)
        // The padding is 2.5% of the width, clamped to 14–28 px; a width of 1280 gives 32, which
        // is clamped to 28.
        val padding = (w * 0.025f).coerceIn(14f, 28f)
        val backgroundTop = h - bannerHeight

        val bannerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(214, 13, 27, 42)
            style = Paint.Style.FILL
        }
        canvas.drawRect(0f, backgroundTop, w, h, bannerPaint)

        val accentLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(7, 139, 141)
            strokeWidth = (bannerHeight * 0.03f).coerceAtLeast(3f)
        }
        canvas.drawLine(0f, backgroundTop, w, backgroundTop, accentLinePaint)

        val accentBlockPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 122, 26)
            style = Paint.Style.FILL
        }
        val accentWidth = (w * 0.012f).coerceIn(6f, 12f)
        // A vertical orange bar inset from the banner's left and bottom edges.
        canvas.drawRoundRect(
            RectF(
                padding * 0.55f,
                backgroundTop + padding * 0.55f,
                padding * 0.55f + accentWidth,
                h - padding * 0.55f
            ),
            4f,
            4f,
            accentBlockPaint
        )

        // Text starts right of the bar. At width 1280 this is 15.4 + 12 + 19.6 = 47 px.
        val textPadding = padding * 0.55f + accentWidth + (padding * 0.7f)
        // Font sizes scale with the banner height within fixed bounds, so the three lines fit
        // between the baselines below.
        val textTitleSize = (bannerHeight * 0.195f).coerceIn(19f, 30f)
        val textBodySize = (bannerHeight * 0.215f).coerceIn(21f, 33f)
        val textSubSize = (bannerHeight * 0.185f).coerceIn(18f, 28f)

        val headingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 209, 102)
            textSize = textTitleSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val monoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = textBodySize
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        val subPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(203, 213, 225)
            textSize = textSubSize
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }

        // Coordinates are shown only when both are present and not both zero. Six decimals in US
        // locale always use a '.' separator.
        val gpsLabel = if (lat != null && lng != null && (lat != 0.0 || lng != 0.0)) {
            "LAT: %.6f   |   LNG: %.6f".format(Locale.US, lat, lng)
        } else {
            "GPS: Location Unavailable"
        }

        // A 12-hour clock with AM/PM in the default time zone.
        val df = SimpleDateFormat("dd MMM yyyy  •  hh:mm:ss a", Locale.US)
        val timestampDisplay = df.format(Date(capturedAtMillis))

        // Baselines sit at 30%, 61% and 88% of the banner height. Text is drawn without wrapping.
        val line1Y = backgroundTop + (bannerHeight * 0.30f)
        val line2Y = backgroundTop + (bannerHeight * 0.61f)
        val line3Y = backgroundTop + (bannerHeight * 0.88f)

        val stageTrack = stageLabel.uppercase(Locale.US)
        canvas.drawText(
            "QUICK DELIVERY • ORDER #$orderId ($stageTrack)",
            textPadding,
            line1Y,
            headingPaint
        )
        canvas.drawText(
            gpsLabel,
            textPadding,
            line2Y,
            monoPaint
        )
        canvas.drawText(
            "DATE & TIME: $timestampDisplay",
            textPadding,
            line3Y,
            subPaint
        )

        return bitmap
    }

    /**
     * Returns the stamped bitmap with the coordinates used; 0.0 means no location.
     */
    suspend fun applyLiveGpsWatermark(
        context: Context,
        sourceBitmap: Bitmap,
        orderId: String,
        stageLabel: String,
        fallbackLat: Double? = null,
        fallbackLng: Double? = null
    ): Triple<Bitmap, Double, Double> {
        // The 3.2 s cap cancels the whole fetch, so fallbacks after the 6.5 s fused wait are
        // reached only if that wait ends sooner. Timeouts and other failures give null, while
        // outside cancellation is rethrown.
        val live = if (hasLocationPermission(context)) {
            runCatching {
                withTimeoutOrNull(3_200L) { fetchLiveGpsLocation(context) }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        } else null
        // Live values win, then nonzero fallbacks, then 0.0. A 0.0 component turns into null for
        // the stamp, so a fallback of lat 0.0 with lng 77.5 is labelled unavailable.
        val lat = live?.first ?: (fallbackLat?.takeIf { it != 0.0 } ?: 0.0)
        val lng = live?.second ?: (fallbackLng?.takeIf { it != 0.0 } ?: 0.0)
        val watermarked = stampGpsTimestampWatermark(
            sourceBitmap = sourceBitmap,
            orderId = orderId,
            stageLabel = stageLabel,
            lat = lat.takeIf { it != 0.0 },
            lng = lng.takeIf { it != 0.0 }
        )
        return Triple(watermarked, lat, lng)
    }
}
