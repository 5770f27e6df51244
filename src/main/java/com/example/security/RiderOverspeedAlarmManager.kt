/*
 * Keeps one app-wide overspeed monitor: speeds come from live GPS or network fixes or from a
 * simulated value, are checked against a speed limit, and start or stop a repeating alarm of tone,
 * ringtone and vibration. Every speed source ends in evaluateSpeedAndAlarm, which writes the
 * shared state flow and then starts or stops the alarm loop. The loop keeps running only while the
 * state reports overspeeding. Live monitoring holds at most one registered listener, because each
 * start first removes the previous one.
 */
package com.example.security

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.core.content.ContextCompat

import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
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

object RiderOverspeedAlarmManager {
    /**
     * Every selectable limit falls inside the 30 to 80 km/h range that updateSpeedLimit clamps to.
     */
    const val DEFAULT_SPEED_LIMIT_KMH = 60
    val selectableSpeedLimits = listOf(40, 50, 60)

    private val _state = MutableStateFlow(RiderOverspeedState())
    val state: StateFlow<RiderOverspeedState> = _state.asStateFlow()

    /**
     * A SupervisorJob means a failed alarm loop does not cancel the scope, so later alarms can
     * still launch in it.
     */
    private val alarmScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var alarmLoopJob: Job? = null
    private var activeRingtone: Ringtone? = null
    private var toneGenerator: ToneGenerator? = null
    private var activeLocationListener: LocationListener? = null

    /**
     * Either fine or coarse permission is enough, since the network provider is used as a
     * fallback.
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

    fun startLiveGpsSpeedMonitoring(context: Context) {
        if (!hasLocationPermission(context)) return
        val appCtx = context.applicationContext
        val locationManager = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return

        // Removes any earlier listener so that repeated starts never leave two listeners
        // registered; this also resets isLiveGpsListening to false until registration succeeds.
        stopLiveGpsSpeedMonitoring(appCtx)

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // While simulation mode is set, live fixes are ignored so they cannot overwrite
                // the simulated speed.
                if (_state.value.isSafetySimulationMode) return
                // Speed is converted from metres per second to whole km/h, for example 16.9 m/s
                // gives 60.84, which rounds to 61 and exceeds a 60 limit.
                val speedKmh = if (location.hasSpeed()) {
                    (location.speed * 3.6f).roundToInt().coerceAtLeast(0)
                } else {
                    // A fix without speed counts as 0 km/h, which stops any ringing alarm.
                    0
                }
                evaluateSpeedAndAlarm(appCtx, speedKmh, isSimulated = false)
            }

            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: android.os.Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }

        activeLocationListener = listener

        // Register location updates with power adaptive parameters
        val currentPower = RiderBatteryPowerMonitor.powerState.value
        val gpsInterval = currentPower.gpsUpdateIntervalMs
        val gpsDistance = currentPower.gpsMinDistanceMeters

        try {
            // GPS is preferred, and the network provider is used only when GPS is disabled.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    gpsInterval,
                    gpsDistance,
                    listener
                )
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    gpsInterval,
                    gpsDistance,
                    listener
                )
            } else {
                // With neither provider enabled, nothing is registered, so the listener reference
                // is dropped and the state stays not-listening.
                activeLocationListener = null
                return
            }
            // Live mode is marked only after a successful registration, and it clears simulation
            // mode so fixes are no longer ignored.
            _state.value = _state.value.copy(isLiveGpsListening = true, isSafetySimulationMode = false)
        } catch (_: Throwable) {
            // A failed registration, for example a SecurityException, leaves no listener held and
            // the state not-listening.
            activeLocationListener = null
        }
    }

    /**
     * This does nothing unless monitoring is already active. It re-registers the same listener
     * object, using the same GPS-then-network preference as the start method.
     */
    fun reconfigureGpsInterval(context: Context, intervalMs: Long, minDistanceM: Float) {
        if (!hasLocationPermission(context)) return
        val appCtx = context.applicationContext
        val locationManager = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        val listener = activeLocationListener ?: return

        try {
            // Unregister old and re-register with new intervals
            locationManager.removeUpdates(listener)
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    intervalMs,
                    minDistanceM,
                    listener
                )
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    intervalMs,
                    minDistanceM,
                    listener
                )
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * This can be called even when nothing is registered; it still clears the listening flag.
     */
    fun stopLiveGpsSpeedMonitoring(context: Context) {
        val appCtx = context.applicationContext
        val locationManager = appCtx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        val listener = activeLocationListener
        if (listener != null) {
            try {
                locationManager?.removeUpdates(listener)
            } catch (_: Throwable) {
            }
        }
        activeLocationListener = null
        _state.value = _state.value.copy(isLiveGpsListening = false)
    }

    fun updateSpeedLimit(context: Context, newLimitKmh: Int) {
        // Out-of-range limits are clamped, so 90 becomes 80 and 25 becomes 30.
        val cleanedLimit = newLimitKmh.coerceIn(30, 80)
        _state.value = _state.value.copy(speedLimitKmh = cleanedLimit)
        // The current speed is checked again at once, so lowering the limit below it starts the
        // alarm without waiting for a new fix.
        evaluateSpeedAndAlarm(context, _state.value.currentSpeedKmh, _state.value.isSafetySimulationMode)
    }

    fun setSimulatedSpeedKmh(context: Context, simulatedSpeedKmh: Int) {
        // Simulated input is clamped, so 150 becomes 120 and -5 becomes 0.
        val safeSpeed = simulatedSpeedKmh.coerceIn(0, 120)
        evaluateSpeedAndAlarm(context, safeSpeed, isSimulated = true)
    }

    fun switchToLiveGpsMode(context: Context) {
        // Evaluating 0 km/h as non-simulated stops the alarm and clears simulation mode before
        // live fixes resume.
        evaluateSpeedAndAlarm(context, 0, isSimulated = false)
        if (hasLocationPermission(context)) {
            startLiveGpsSpeedMonitoring(context)
        }
    }

    private fun evaluateSpeedAndAlarm(context: Context, speedKmh: Int, isSimulated: Boolean) {
        val limit = _state.value.speedLimitKmh
        // The comparison is strict, so riding exactly at the limit does not ring.
        val isOverLimit = speedKmh > limit

        if (isOverLimit) {
            // The state is written before the loop starts, so the loop's first check of the state
            // sees the new speed.
            _state.value = _state.value.copy(
                currentSpeedKmh = speedKmh,
                isAlarmRinging = true,
                isSafetySimulationMode = isSimulated
            )
            startPhoneOverspeedAlarm(context.applicationContext)
        } else {
            // The alarm is stopped before the state is cleared.
            stopPhoneOverspeedAlarm()
            _state.value = _state.value.copy(
                currentSpeedKmh = speedKmh,
                isAlarmRinging = false,
                isSafetySimulationMode = isSimulated
            )
        }
    }

    private fun startPhoneOverspeedAlarm(appContext: Context) {
        // Repeated over-limit readings reuse the running loop instead of launching another.
        if (alarmLoopJob?.isActive == true) return

        alarmLoopJob = alarmScope.launch {
            // Set up primary audio ringtone
            try {
                // Falls back to the default notification sound when no alarm sound is set. The
                // ringtone is created once and kept for later alarms.
                val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                if (alarmUri != null && activeRingtone == null) {
                    activeRingtone = RingtoneManager.getRingtone(appContext, alarmUri)
                }
            } catch (_: Throwable) {
            }

            // Each cycle plays a tone, restarts the ringtone if it has stopped, vibrates for 250
            // ms and then waits 650 ms.
            while (isActive && _state.value.isOverspeeding) {
                // Play a short high pitch alarm tone
                try {
                    if (toneGenerator == null) {
                        // Volume 100 is the top of ToneGenerator's 0 to 100 range; the generator
                        // is created lazily and reused.
                        toneGenerator = ToneGenerator(AudioManager.STREAM_ALARM, 100)
                    }
                    toneGenerator?.startTone(53, 380)
                } catch (_: Throwable) {
                }

                // Play device alarm notification ringtone if loaded
                try {
                    // The ringtone is restarted only when it has finished, so a long sound is not
                    // cut off every cycle.
                    if (activeRingtone?.isPlaying == false) {
                        activeRingtone?.play()
                    }
                } catch (_: Throwable) {
                }

                // Trigger a short safety vibration pulse
                triggerSafetyVibrationPulse(appContext)

                try {
                    delay(650)
                } catch (e: CancellationException) {
                    // Cancellation skips the cleanup after the loop, so audio started in this
                    // cycle is stopped here.
                    try {
                        activeRingtone?.stop()
                        toneGenerator?.stopTone()
                    } catch (_: Throwable) {
                    }
                    // Rethrowing lets the coroutine finish as cancelled.
                    throw e
                }
            }

            // Clean up local audio output when loop breaks
            stopPhoneOverspeedAlarm()
        }
    }

    /**
     * The ringtone and tone generator are stopped but kept, so the next alarm reuses them.
     */
    fun stopPhoneOverspeedAlarm() {
        alarmLoopJob?.cancel()
        alarmLoopJob = null
        try {
            activeRingtone?.stop()
        } catch (_: Throwable) {
        }
        try {
            toneGenerator?.stopTone()
        } catch (_: Throwable) {
        }
    }

    private fun triggerSafetyVibrationPulse(context: Context) {
        try {
            // VibratorManager is used from API 31, and the legacy vibrator service on older
            // versions.
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                vm?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            }

            // VibrationEffect is available only from API 26, so older devices use the
            // duration-only call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createOneShot(250, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(250)
            }
        } catch (_: Throwable) {
        }
    }
}
