/*
 * Plays and tracks loud alerts for incoming orders and for admin security threats, and posts
 * notifications into one of two channels chosen by urgency. Two separate alarm loops run as
 * coroutines on one shared scope. The order loop combines a ringtone, a tone generator and
 * vibration, while the security siren only beeps and vibrates. Each loop's job, devices and flags
 * sit in @Volatile fields. The start and stop methods are @Synchronized on this object, and each
 * loop's finally block locks the same object and resets shared state only while that loop is still
 * the current job or no job is set. StateFlows expose the ringing state, the ringing order id and
 * the current threat to observers, and a concurrent set of handled order ids stops later alerts
 * for those orders.
 */
package com.example.security

import android.Manifest
import android.app.NotificationChannel
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.data.cloud.MultiPhoneLiveSyncManager
import com.example.data.model.SecurityThreatEvent
import com.example.ui.components.FcmOrderNotificationManager
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object OrderAlertSoundManager {

    /**
     * Android fixes a channel's sound and importance once the channel exists, so changing those
     * settings needs a different id.
     */
    private const val CHANNEL_ID_RIDER_ALARM = "quick_delivery_rider_order_alarm_v2"
    private const val CHANNEL_ID_CUSTOMER_UPDATES = "quick_delivery_customer_updates_silent_v3"
    private const val CHANNEL_ID_ADMIN_SECURITY_SIREN = "quick_delivery_admin_security_siren_v2"

    /**
     * SupervisorJob keeps one failed alarm coroutine from cancelling the other. The scope is never
     * cancelled, so it lives as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The order loop checks this field against its own Job to decide whether it still owns the
     * shared fields below.
     */
    @Volatile
    private var alarmLoopJob: Job? = null

    @Volatile
    private var activeRingtone: Ringtone? = null

    @Volatile
    private var activeToneGenerator: ToneGenerator? = null

    @Volatile
    private var activeVibrator: Vibrator? = null

    /**
     * Holds the last application context passed in, which lets stopOrderAlert cancel vibration
     * without a caller-supplied context.
     */
    @Volatile
    private var appContextRef: Context? = null

    /**
     * Read by the order loop on every cycle together with _isAlarmRinging. Clearing either one
     * ends the loop at its next check.
     */
    @Volatile
    private var shouldAlarmKeepRinging: Boolean = false

    // Strict deduplication/handled tracking
    private val handledOrMutedOrderIds = ConcurrentHashMap.newKeySet<String>()

    private val _isAlarmRinging = MutableStateFlow(false)
    val isAlarmRinging: StateFlow<Boolean> = _isAlarmRinging.asStateFlow()

    /**
     * A second start call while the alarm is ringing overwrites this id without restarting the
     * loop, and the running loop keeps checking the handled state of the id it was started with.
     */
    private val _activeRingingOrderId = MutableStateFlow<String?>(null)
    val activeRingingOrderId: StateFlow<String?> = _activeRingingOrderId.asStateFlow()

    // Admin Security Siren alert capabilities
    @Volatile
    private var securitySirenJob: Job? = null

    @Volatile
    private var securityRingtone: Ringtone? = null

    @Volatile
    private var securityVibrator: Vibrator? = null

    /**
     * Set true when a siren starts and reset by stopSecurityAttackSiren or by the siren's own
     * cleanup.
     */
    private val _isSecurityAttackSirenRinging = MutableStateFlow(false)
    val isSecurityAttackSirenRinging: StateFlow<Boolean> = _isSecurityAttackSirenRinging.asStateFlow()

    /**
     * Holds the threat shown as a banner. Stopping the siren can leave it in place, depending on
     * clearAlertBanner.
     */
    private val _activeSecurityAttackAlert = MutableStateFlow<SecurityThreatEvent?>(null)
    val activeSecurityAttackAlert: StateFlow<SecurityThreatEvent?> = _activeSecurityAttackAlert.asStateFlow()

    /**
     * On API 31 and above the default vibrator comes from VibratorManager, and older versions use
     * the legacy service. Any exception becomes null, which callers treat as no vibration.
     */
    private fun resolveVibrator(context: Context): Vibrator? {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }
        }.getOrNull()
    }

    /**
     * Blank ids never alert. For example, "QD-7" returns true until
     * markOrderHandledAndStopAlert("QD-7") runs, and false from then on.
     */
    fun shouldAlertForOrder(orderId: String): Boolean {
        return orderId.isNotBlank() && !handledOrMutedOrderIds.contains(orderId)
    }

    /**
     * Any running order alert stops even when the id is null, blank or different from the ringing
     * order. Only a non-blank id is remembered as handled.
     */
    @Synchronized
    fun markOrderHandledAndStopAlert(orderId: String?) {
        if (!orderId.isNullOrBlank()) {
            handledOrMutedOrderIds.add(orderId)
        }
        stopOrderAlert()
    }

    /**
     * Takes a one-time snapshot of what can make an alert audible or visible. Failed lookups fall
     * back to volume 1 of 7, "Normal" ringer mode, Do Not Disturb off and no vibrator.
     */
    fun inspectPlatformCapabilities(context: Context): AlertCapabilityStatus {
        val appCtx = context.applicationContext ?: context
        // The runtime notification permission exists only from API 33, so older devices count as
        // granted.
        val notificationsGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(appCtx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }

        val audioManager = appCtx.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        val volume = runCatching { audioManager?.getStreamVolume(AudioManager.STREAM_ALARM) ?: 1 }.getOrDefault(1)
        val maxVol = runCatching { audioManager?.getStreamMaxVolume(AudioManager.STREAM_ALARM) ?: 7 }.getOrDefault(7)
        val ringerModeRaw = runCatching { audioManager?.ringerMode }.getOrNull()
        // A null ringer mode, as when no AudioManager is available, is labelled "Normal".
        val ringerModeLabel = when (ringerModeRaw) {
            AudioManager.RINGER_MODE_SILENT -> "Silent"
            AudioManager.RINGER_MODE_VIBRATE -> "Vibrate"
            else -> "Normal"
        }

        val notificationManager = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager
        val interruptionFilter = runCatching { notificationManager?.currentInterruptionFilter ?: 1 }.getOrDefault(1) // 1 = ALL
        val isDndActive = interruptionFilter == 3 // 3 = NONE

        val vibrator = resolveVibrator(appCtx)
        val hasVibrator = vibrator?.hasVibrator() == true

        return AlertCapabilityStatus(
            notificationsGranted,
            volume,
            maxVol,
            ringerModeLabel,
            isDndActive,
            hasVibrator
        )
    }

    /**
     * Saves the context and creates the channels, and does nothing below API 26 where channels do
     * not exist. Creating a channel whose id already exists does not reset settings the user
     * changed, so calling this before every post is harmless. Any failure is swallowed.
     */
    fun ensureChannels(context: Context) {
        val appCtx = context.applicationContext ?: context
        appContextRef = appCtx

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val nm = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return

        runCatching {
            // Rider Order Sound Channel
            val riderChannel = NotificationChannel(
                CHANNEL_ID_RIDER_ALARM,
                "Rider Order Alerts",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "High-priority alerts for incoming parcel delivery requests."
                enableVibration(true)
            }

            // Silent Customer Updates Channel
            val customerChannel = NotificationChannel(
                CHANNEL_ID_CUSTOMER_UPDATES,
                "Delivery Updates",
                android.app.NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Silent delivery status notifications."
                // A null sound plus disabled vibration makes every notification on this channel
                // silent regardless of its priority.
                setSound(null, null)
                enableVibration(false)
            }

            // Admin Security Siren Channel
            val adminSecurityChannel = NotificationChannel(
                CHANNEL_ID_ADMIN_SECURITY_SIREN,
                "Security Alerts",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Security alert channel for Admin console."
            }

            nm.createNotificationChannel(riderChannel)
            nm.createNotificationChannel(customerChannel)
            nm.createNotificationChannel(adminSecurityChannel)
        }
    }

    /**
     * Updates the banner only and never starts the siren. When a context is given it also posts an
     * urgent notification routed to ADMIN, and urgent posts go to the rider alarm channel.
     */
    @Synchronized
    fun notifySecurityAttackDetected(threat: SecurityThreatEvent, context: Context? = null) {
        _activeSecurityAttackAlert.value = threat
        if (context != null) {
            postSystemNotificationWithRouting(
                context = context,
                title = "Security Alert: ${threat.threatType}",
                body = "${threat.detectedRule} (${threat.actionTaken})",
                urgent = true,
                targetRole = "ADMIN"
            )
        }
    }

    /**
     * A call made while a siren is active still replaces the banner threat, then returns without
     * restarting the beep loop.
     */
    @Synchronized
    fun startSecurityAttackSiren(context: Context, threat: SecurityThreatEvent? = null) {
        val appCtx = context.applicationContext ?: context
        appContextRef = appCtx

        if (threat != null) {
            _activeSecurityAttackAlert.value = threat
        }

        // The siren counts as running only when both the flag and the job agree. A stale flag with
        // a finished job starts a fresh siren.
        if (_isSecurityAttackSirenRinging.value && securitySirenJob?.isActive == true) return

        _isSecurityAttackSirenRinging.value = true
        val vib = resolveVibrator(appCtx)
        securityVibrator = vib

        // Cancels any leftover job, whose cleanup then sees a different current job and leaves the
        // new siren's flag alone.
        securitySirenJob?.cancel()
        securitySirenJob = scope.launch {
            try {
                // 1. Play elegant beep pattern
                repeat(12) { index ->
                    if (!isActive || !_isSecurityAttackSirenRinging.value) return@launch

                    // High priority system tone
                    runCatching {
                        val tg = ToneGenerator(AudioManager.STREAM_ALARM, 90)
                        tg.startTone(92, 350)
                        try {
                            delay(380)
                        } finally {
                            tg.release()
                        }
                    }

                    // Hardware vibration
                    runCatching {
                        vib?.let { vibrator ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE))
                            } else {
                                @Suppress("DEPRECATION")
                                vibrator.vibrate(250)
                            }
                        }
                    }

                    // Pause between beeps. It sits outside runCatching, so cancellation thrown
                    // here ends the loop.
                    delay(500)
                }
            } finally {
                synchronized(OrderAlertSoundManager) {
                    // stopSecurityAttackSiren clears the job before this block can take the lock,
                    // so a null job also counts as still owning the state. A different job means a
                    // newer siren whose state must stay.
                    if (securitySirenJob == null || securitySirenJob === coroutineContext[Job]) {
                        runCatching { securityRingtone?.stop() }
                        runCatching { vib?.cancel() }
                        // The flag is reset however the siren ends, unless a newer siren has replaced this one.
                        _isSecurityAttackSirenRinging.value = false
                    }
                }
            }
        }
    }

    /**
     * Passing false for clearAlertBanner silences the siren but keeps the threat visible to
     * observers.
     */
    @Synchronized
    fun stopSecurityAttackSiren(clearAlertBanner: Boolean = true) {
        _isSecurityAttackSirenRinging.value = false
        if (clearAlertBanner) {
            _activeSecurityAttackAlert.value = null
        }
        securitySirenJob?.cancel()
        securitySirenJob = null
        runCatching { securityRingtone?.stop() }
        securityRingtone = null
        runCatching { securityVibrator?.cancel() }
        securityVibrator = null
    }

    /**
     * Rings and vibrates for a new order until it is handled, the alert is stopped or 14 cycles pass.
     * Blank or already handled orders are ignored; customer and admin apps only stop any running alert.
     */
    @Synchronized
    fun startLoudOrderAlert(context: Context, orderId: String) {
        // This check runs before the role check, so a handled or blank id never stops a running
        // alert.
        if (orderId.isBlank() || handledOrMutedOrderIds.contains(orderId)) return

        val appCtx = context.applicationContext ?: context
        val pkg = appCtx.packageName.lowercase()
        val lockedRole = MultiPhoneLiveSyncManager.lockedPhoneRole.value.uppercase()

        // Either the locked role or the package-name suffix can select the customer or admin
        // behaviour. On those builds the call only stops an alert and never rings.
        val isCustomerApp = lockedRole == "CUSTOMER" ||
                lockedRole == "ADMIN" ||
                pkg.endsWith(".cust01") ||
                pkg.endsWith(".customer") ||
                pkg.endsWith(".admn03") ||
                pkg.endsWith(".admin")

        if (isCustomerApp) {
            stopOrderAlert()
            return
        }

        appContextRef = appCtx
        _activeRingingOrderId.value = orderId

        // In this case only the ringing order id has changed, and the running loop continues
        // unchanged.
        if (shouldAlarmKeepRinging && _isAlarmRinging.value && alarmLoopJob?.isActive == true) {
            return // Already ringing
        }

        shouldAlarmKeepRinging = true
        _isAlarmRinging.value = true
        val vib = resolveVibrator(appCtx)
        activeVibrator = vib

        // Cancels a loop whose flags were already cleared but that has not finished yet. Its
        // cleanup sees the new job and leaves the fresh state untouched.
        alarmLoopJob?.cancel()
        alarmLoopJob = scope.launch {
            var tg: ToneGenerator? = null
            try {
                // A failed creation gives null, and the later tone calls then do nothing.
                tg = runCatching { ToneGenerator(AudioManager.STREAM_ALARM, 100) }.getOrNull()
                activeToneGenerator = tg

                // The ringtone sound is tried first, then the alarm sound, then the notification
                // sound. A null URI means the loop runs without a ringtone.
                val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

                val physicalRingtone = runCatching {
                    ringtoneUri?.let { uri ->
                        RingtoneManager.getRingtone(appCtx, uri)?.apply {
                            // With looping off (API 28 and above), the ringtone plays once and is
                            // only started again on a cycle where it has stopped.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                isLooping = false
                            }
                            // Alarm usage makes the system treat playback as an alarm rather than
                            // a ringtone.
                            audioAttributes = AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                        }
                    }
                }.getOrNull()
                activeRingtone = physicalRingtone

                // At most 14 cycles
                var limitLoops = 0
                // At least 850 ms pass per cycle, so 14 cycles last about 11.9 s. The loop also
                // ends once the job is cancelled or either ringing flag is cleared.
                while (isActive && shouldAlarmKeepRinging && _isAlarmRinging.value && limitLoops < 14) {
                    // Stop once the order is handled or muted
                    if (!shouldAlertForOrder(orderId)) break

                    limitLoops++

                    // 1. Play System Ringtone
                    runCatching {
                        // A null ringtone yields a null isPlaying, which is not false, so nothing
                        // plays.
                        if (physicalRingtone?.isPlaying == false) {
                            physicalRingtone.play()
                        }
                    }

                    // 2. Play loud alarm tone
                    runCatching {
                        tg?.startTone(28, 350)
                    }

                    // 3. Resonant Vibrate pattern
                    runCatching {
                        vib?.let { vibrator ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
                            } else {
                                @Suppress("DEPRECATION")
                                vibrator.vibrate(400)
                            }
                        }
                    }

                    delay(850)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Other errors end the alarm; the cleanup below still runs
            } finally {
                // This cleanup runs however the loop ends: cycle limit, handled order, error or
                // cancellation; shared state is left alone once a newer loop has replaced this one.
                synchronized(OrderAlertSoundManager) {
                    if (alarmLoopJob == null || alarmLoopJob === coroutineContext[Job]) {
                        shouldAlarmKeepRinging = false
                        _isAlarmRinging.value = false
                        _activeRingingOrderId.value = null
                        runCatching { activeRingtone?.stop() }
                        activeRingtone = null
                        runCatching { activeToneGenerator?.stopTone() }
                        runCatching { activeToneGenerator?.release() }
                        activeToneGenerator = null
                        runCatching { vib?.cancel() }
                        runCatching { activeVibrator?.cancel() }
                        activeVibrator = null
                    }
                }
                // This tone generator belongs only to this loop, so it is released even when a
                // newer loop owns the shared fields. A repeated release after the owned cleanup is
                // wrapped in runCatching.
                runCatching { tg?.stopTone() }
                runCatching { tg?.release() }
            }
        }
    }

    /**
     * The flags are cleared before the job is cancelled, so a loop still running exits at its next
     * check. Nulling the job first makes that loop's finally repeat this cleanup. The order is not
     * marked handled, so a later start for the same id rings again.
     */
    @Synchronized
    fun stopOrderAlert() {
        shouldAlarmKeepRinging = false
        _isAlarmRinging.value = false
        _activeRingingOrderId.value = null

        val loopJob = alarmLoopJob
        alarmLoopJob = null
        runCatching { loopJob?.cancel() }

        runCatching { activeRingtone?.stop() }
        activeRingtone = null

        runCatching { activeToneGenerator?.stopTone() }
        runCatching { activeToneGenerator?.release() }
        activeToneGenerator = null

        runCatching { activeVibrator?.cancel() }
        activeVibrator = null

        // Double cleanup
        val appCtx = appContextRef
        if (appCtx != null) {
            // A vibrator resolved again from the saved context cancels vibration even after
            // activeVibrator has already been cleared.
            runCatching { resolveVibrator(appCtx)?.cancel() }
        }
    }

    /**
     * PROFESSIONAL SYSTEM NOTIFICATION POSTER:
     * Separates notifications into silent passive notifications and active sounding priority notifications.
     */
    fun postSystemNotification(
        context: Context,
        title: String,
        body: String,
        urgent: Boolean = false,
        notificationId: Int = (System.currentTimeMillis() % 100_000).toInt()
    ) {
        // The first "QD-" plus digits match in the title followed by the body is used. No match
        // gives an empty id.
        val resolvedOrderId = title.let { Regex("QD-\\d+").find("$it $body")?.value?.let { id -> "#$id" } } ?: ""

        // The checks run in order, so "Admin New Order" resolves to ADMIN. Any urgent post whose
        // title has no admin word becomes RIDER.
        val resolvedRole = when {
            title.contains("Security", ignoreCase = true) || title.contains("SOS", ignoreCase = true) || title.contains("Admin", ignoreCase = true) -> "ADMIN"
            title.contains("Rider", ignoreCase = true) || title.contains("New Order", ignoreCase = true) || title.contains("Commission", ignoreCase = true) || urgent -> "RIDER"
            else -> "CUSTOMER"
        }

        postSystemNotificationWithRouting(
            context = context,
            title = title,
            body = body,
            urgent = urgent,
            notificationId = notificationId,
            orderId = resolvedOrderId,
            orderStatus = "",
            targetRole = resolvedRole
        )
    }

    /**
     * Posts a notification whose tap intent carries the order id, order status and target role.
     */
    fun postSystemNotificationWithRouting(
        context: Context,
        title: String,
        body: String,
        urgent: Boolean = false,
        notificationId: Int = (System.currentTimeMillis() % 100_000).toInt(),
        orderId: String = "",
        orderStatus: String = "",
        targetRole: String = ""
    ) {
        // Channels are ensured on every post, so callers need no separate setup step.
        val appCtx = context.applicationContext ?: context
        appContextRef = appCtx
        ensureChannels(appCtx)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(appCtx, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
            // Without the permission on API 33 and above the call returns silently and posts
            // nothing.
            if (!granted) return
        }

        runCatching {
            val nm = appCtx.getSystemService(Context.NOTIFICATION_SERVICE) as? android.app.NotificationManager ?: return@runCatching

            // The channel depends only on urgent and not on targetRole, so urgent admin posts also
            // use the rider alarm channel.
            val channelId = if (urgent) CHANNEL_ID_RIDER_ALARM else CHANNEL_ID_CUSTOMER_UPDATES

            // The id, status and role given here travel in the tap intent. A null result leaves
            // the notification without a tap action.
            val pendingIntent = FcmOrderNotificationManager.buildLaunchPendingIntent(
                appCtx,
                notificationId,
                orderId,
                orderStatus,
                targetRole,
                title
            )

            val builder = NotificationCompat.Builder(appCtx, channelId)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(
                    if (urgent) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW
                )
                .setSilent(!urgent) // silent passive notifications
                .setAutoCancel(true)

            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent)
            }

            // Posting with an id already shown replaces that notification instead of adding a
            // second one.
            nm.notify(notificationId, builder.build())
        }
    }
}
